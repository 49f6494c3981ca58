package kg.etnomedia.auth

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import backend.BackendStub
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.launchMain
import kg.etnomedia.shown
import kg.etnomedia.ui.auth.AuthFragment
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.ui.profile.ProfileFragment
import kg.etnomedia.waitUntil

/** The app started against a fresh stand-in, on its auth screen (profile tab → auth button). */
class AuthScreens {
    val backend: BackendStub = Backend.fresh()
    val activity: MainActivity = launchMain()

    init {
        waitUntil { activity.shown is HomeFragment }
        activity.findViewById<View>(R.id.navigation_profile).performClick()
        waitUntil { activity.shown is ProfileFragment }
        activity.shown!!.requireView().findViewById<View>(R.id.btnAuth).performClick()
        waitUntil { activity.shown is AuthFragment }
    }

    /** A page of AuthFragment's pager (they live in the activity's fragment manager). */
    inline fun <reified T : Fragment> page(): T {
        var f: T? = null
        waitUntil { f = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.view != null }; f != null }
        return f!!
    }

    /** The last code the stand-in's SMS/mail gateway sent whose line contains [to]. */
    fun code(to: String) = backend.log.last { it.contains(to) && it.contains(" code ") }.substringAfterLast(' ')
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
