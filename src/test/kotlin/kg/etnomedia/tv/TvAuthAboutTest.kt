/*
 * TV tests start MainActivity in television UI mode through launchTv, move with pick on the bottom
 * menu and find views inside the shown fragment with view. Password sign-in and Google sign-in
 * each end on ProfileFragment, and the backend log shows which endpoint was called. The last test
 * runs without the television qualifier, so the UI mode starts out as not TV.
 */
package kg.etnomedia.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputEditText
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.profile.ProfileFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.isTv
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** TV sign-in ("rk_success" → profile) and About; isTv follows the UI mode. */
@RunWith(RobolectricTestRunner::class)
class TvAuthAboutTest {

    /** Profile → AuthTv → its login button → LoginTv. */
    private fun MainActivity.toLoginTv() {
        pick(R.id.navigation_profile)
        waitFor<AuthTvFragment>()
        // view searches only the shown fragment's views, so waiting for AuthTvFragment first makes
        // btnLogin that screen's button.
        view(R.id.btnLogin).performClick()
        waitFor<LoginTvFragment>()
    }

    private fun MainActivity.signIn(user: String, password: String) {
        (view(R.id.editUsername) as TextInputEditText).setText(user)
        (view(R.id.editPassword) as TextInputEditText).setText(password)
        // Does not wait; callers wait for the error text or the next fragment.
        view(R.id.btnLogin).performClick()
    }

    @Test
    @Config(qualifiers = "television")
    fun signInReturnsToProfileAndAboutShows() {
        val backend = Backend.fresh()
        val activity = launchTv()
        activity.toLoginTv()
        activity.signIn("demo", "wrong")
        // A wrong password keeps LoginTv on screen with textError visible.
        waitUntil { activity.view(R.id.textError).visibility == View.VISIBLE }

        activity.signIn("demo", "demo12345")
        activity.waitFor<ProfileFragment>()
        assertEquals("demo", Prefs.instance.user?.username)
        assertTrue(backend.log.any { it.startsWith("POST /api/users/signin") })

        activity.onBackPressed()
        // Back from the profile goes to MainTvFragment, not back to the login screen.
        activity.waitFor<MainTvFragment>()
        activity.pick(R.id.navigation_about)
        activity.waitFor<AboutTvFragment>()
        // The About layout is read by position: the root's first child is a group whose first
        // TextView holds the app name and whose second holds some non-blank text.
        val about = (activity.shown!!.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(activity.getString(R.string.app_name), (about.getChildAt(0) as TextView).text)
        assertTrue((about.getChildAt(1) as TextView).text.isNotBlank())
    }

    @Test
    @Config(qualifiers = "television")
    fun googleSignInReturnsToProfile() {
        val backend = Backend.fresh()
        val activity = launchTv()
        activity.toLoginTv()
        activity.view(R.id.btnGoogle).performClick()
        // The Google button starts an activity for a result; the test takes that intent and
        // replies to it itself.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The account's tokenId is the value the app sends as the checkGoogle code below.
        val account = GoogleSignInAccount.zaa("""{"id":"7","tokenId":"tv-google-token","email":"g@example.kg",
            "expirationTime":"4102444800","obfuscatedIdentifier":"o7","grantedScopes":[]}""")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        activity.waitFor<ProfileFragment>()
        assertTrue(backend.log.any { it.startsWith("GET /api/users/checkGoogle?code=tv-google-token") })
        assertTrue(Prefs.instance.user!!.username.startsWith("google_"))
    }

    @Test
    fun isTvOnlyInTelevisionMode() {
        val app = RuntimeEnvironment.getApplication()
        // Under the default configuration the mode type is not television; setting only the mode
        // type is enough to make isTv true.
        assertFalse(isTv(app))
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(isTv(app))
    }
}
