/*
 * Signs in from the login page. Refused inputs send no sign-in request, and a wrong password shows
 * the error and stores no user. The right phone and password store the user, token and first
 * profile, then open the profile screen.
 */
package kg.etnomedia.auth

import android.app.Application
import android.widget.TextView
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.auth.LoginFragment
import kg.etnomedia.ui.profile.ProfileFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun wrongPasswordShowsTheErrorThenTheRightOneSignsIn() {
        val s = AuthScreens()
        val v = s.page<LoginFragment>().requireView()
        assertFalse(v.shows(R.id.textError))

        v.type(R.id.editUsername, "+")
        v.type(R.id.editPassword, "demo12345")
        v.click(R.id.btnLogin)
        v.type(R.id.editUsername, "demo")
        v.type(R.id.editPassword, "")
        v.click(R.id.btnLogin)
        assertTrue(s.backend.log.none { it.contains("signin") })

        v.type(R.id.editPassword, "wrong")
        v.click(R.id.btnLogin)
        waitUntil { v.shows(R.id.textError) }
        // A failed sign-in stores no user.
        assertNull(Prefs.instance.user)

        v.type(R.id.editUsername, "+996700000001")
        v.type(R.id.editPassword, "demo12345")
        v.click(R.id.btnLogin)
        waitUntil { s.activity.shown is ProfileFragment }
        // The phone is sent without its leading +.
        assertTrue(s.backend.log.last { it.contains("signin") }.contains("\"username\":\"996700000001\""))
        assertEquals(1, Prefs.instance.user!!.userid)
        assertEquals(Prefs.instance.user!!.token, Prefs.instance.token)
        // The first profile becomes the selected one.
        assertEquals(Prefs.instance.user!!.profile[0], Prefs.instance.selectedProfile)
        // The profile shows the username demo, though the sign-in used the phone.
        assertEquals("demo", s.activity.shown!!.requireView().findViewById<TextView>(R.id.textUsername).text)
        // Koin, restarted on sign-in, holds the running app as its context.
        assertSame(s.activity.application, GlobalContext.get().get<Application>())
    }
}
