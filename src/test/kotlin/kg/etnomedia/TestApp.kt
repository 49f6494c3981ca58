package kg.etnomedia

import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * The app as its host starts it. On a device the SDKs' init content providers run before
 * Application.onCreate; Robolectric runs none, so this plays their part first.
 */
class TestApp : App() {
    override fun onCreate() {
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
