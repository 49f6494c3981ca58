/*
 * Drives the forgot-password screen opened from the login page. An unknown address and a non-JSON
 * gateway error show as toasts. A reset by email only reports that the mail was sent. A reset by
 * phone checks the password length and the code before saving.
 */
package kg.etnomedia.auth

import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.auth.AuthFragment
import kg.etnomedia.ui.auth.AuthViewModel
import kg.etnomedia.ui.auth.ForgotPasswordFragment
import kg.etnomedia.ui.auth.LoginFragment
import kg.etnomedia.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    /**
     * Clicks the login page's link and returns the new screen's view once it is shown.
     */
    private fun AuthScreens.forgot() = page<LoginFragment>().requireView().click(R.id.textForgotPassword)
        .let { waitUntil { activity.shown is ForgotPasswordFragment }; activity.shown!!.requireView() }

    /**
     * Answers arrive asynchronously, so the latest toast is polled.
     */
    private fun toastSays(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun byEmailThenByPhoneWithTheCodeAndANewPassword() {
        val s = AuthScreens()
        var v = s.forgot()
        // Neither explanation shows before a username is sent.
        assertFalse(v.shows(R.id.viewAboutEmail) || v.shows(R.id.viewAboutPhone))
        v.type(R.id.editUsername, "nobody@example.com")
        v.click(R.id.btnNext)
        toastSays("Ошибка: Пользователь не найден")
        // An error page that is not JSON (a gateway's) shows the exception's own message.
        ViewModelProvider(s.activity.shown!!).get(AuthViewModel::class.java).error.value =
            HttpException(Response.error<Any>(502, "<html>Bad Gateway</html>".toResponseBody("text/html".toMediaType())))
        // HttpException's message joins the status code with Response.error's default message.
        toastSays("Ошибка: HTTP 502 Response.error()")

        v.type(R.id.editUsername, "demo@example.com")
        v.click(R.id.btnNext)
        waitUntil { v.shows(R.id.viewAboutEmail) }
        // Once the mail is sent, the username field hides and the button becomes OK, which returns
        // to AuthFragment.
        assertFalse(v.shows(R.id.inputLayout))
        assertTrue(s.backend.log.any { it.startsWith("MAIL to demo@example.com: password reset code") })
        assertEquals(s.activity.getString(R.string.sending_email, "demo@example.com"), v.findViewById<TextView>(R.id.viewAboutEmail).text)
        assertEquals(s.activity.getString(R.string.ok), v.findViewById<Button>(R.id.btnNext).text)
        v.click(R.id.btnNext)
        waitUntil { s.activity.shown is AuthFragment }

        v = s.forgot()
        v.type(R.id.editUsername, "+996700000001")
        v.click(R.id.btnNext)
        waitUntil { v.shows(R.id.viewAboutPhone) }
        assertEquals(s.activity.getString(R.string.save), v.findViewById<Button>(R.id.btnNext).text)
        v.type(R.id.editCode, "00000")
        v.type(R.id.editNewPassword, "1234")
        v.click(R.id.btnNext)
        // Four characters are refused as too short; with eight, the wrong code 00000 is reported
        // next.
        toastSays("Пароль слишком короткий")
        v.type(R.id.editNewPassword, "newpass1")
        v.click(R.id.btnNext)
        toastSays("Ошибка: Неверный код")

        v.type(R.id.editCode, s.code("SMS to 996700000001: password reset"))
        v.click(R.id.btnNext)
        toastSays("Пароль успешно изменен")
        waitUntil { s.activity.shown is AuthFragment }
        // The reset request names user 1, the account of +996700000001.
        assertTrue(s.backend.log.last { it.contains("reset_password") }.contains("\"user_id\":1"))
    }
}
