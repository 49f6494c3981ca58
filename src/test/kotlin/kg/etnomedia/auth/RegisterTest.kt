/*
 * Registers through the auth pager's second tab, first by email and then by phone. The email run
 * covers field checks, a taken address and a padded address that is trimmed. The phone run covers
 * a taken number, a code left too long, a country picked in the library's dialog, and a wrong code
 * before the SMS code.
 */
package kg.etnomedia.auth

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.auth.AuthFragment
import kg.etnomedia.ui.auth.CheckCodeFragment
import kg.etnomedia.ui.auth.RegisterFragment
import kg.etnomedia.ui.profile.ProfileFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    /**
     * Selects tab 1 and waits for the register page's view.
     */
    private fun AuthScreens.registerPage(): View {
        activity.shown!!.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        return page<RegisterFragment>().requireView()
    }

    /**
     * The error text, or null while the error view is hidden.
     */
    private fun View.error() = findViewById<TextView>(R.id.textError).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun byEmailChecksTheFieldsThenRegistersAndSignsIn() {
        val s = AuthScreens()
        val v = s.registerPage()
        // checkPhone's tag holds the mode flag: true (phone) by default, false after switching to
        // email.
        assertTrue(v.findViewById<View>(R.id.checkPhone).tag as Boolean)
        assertTrue(v.shows(R.id.viewPhone) && !v.shows(R.id.inputEmail))
        v.click(R.id.checkEmail)
        assertEquals(false, v.findViewById<View>(R.id.checkPhone).tag)
        assertTrue(!v.shows(R.id.viewPhone) && v.shows(R.id.inputEmail))

        v.type(R.id.editPassword, "secret1")
        v.click(R.id.btnRegister)
        // With no email entered, the click shows no error text.
        assertNull(v.error())
        v.type(R.id.editEmail, "new-user")
        v.click(R.id.btnRegister)
        assertEquals("Неправильный email", v.error())
        v.type(R.id.editEmail, " new@example.com ")
        v.type(R.id.editPassword, "1234")
        v.click(R.id.btnRegister)
        assertEquals("Пароль слишком короткий", v.error())
        // None of the refused attempts sent a sign-up.
        assertTrue(s.backend.log.none { it.contains("signup") })

        v.type(R.id.editEmail, "demo@example.com")
        v.type(R.id.editPassword, "12345")
        v.click(R.id.btnRegister)
        waitUntil { v.error() == "Такой email уже зарегистрирован" }

        v.type(R.id.editEmail, " new@example.com ")
        v.click(R.id.btnRegister)
        waitUntil { s.activity.shown is ProfileFragment }
        // The stored email is trimmed.
        assertEquals("new@example.com", Prefs.instance.user!!.email)
        assertEquals("new@example.com", s.activity.shown!!.requireView().findViewById<TextView>(R.id.textUsername).text)
    }

    @Test
    fun byPhoneWithTheCodeFromSmsAfterTheTimerAndAWrongCode() {
        val s = AuthScreens()
        var v = s.registerPage()
        v.type(R.id.editPassword, "secret1")
        v.click(R.id.btnRegister)
        v.type(R.id.editPhone, "700000001")
        v.click(R.id.btnRegister)
        // 700000001 with the default prefix is the demo account's number.
        waitUntil { v.error() == "Такой номер уже зарегистрирован" }

        // A code not entered within 60 s goes back.
        v.type(R.id.editPhone, " 555123456 ")
        v.click(R.id.btnRegister)
        waitUntil { s.activity.shown is CheckCodeFragment }
        // The number went out with the default 996 prefix and the padding trimmed.
        assertTrue(s.backend.log.any { it.startsWith("SMS to 996555123456: code ") })
        // Advances the main looper's clock by 61 s, past the 60 s limit, without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(s.activity.shown is AuthFragment)

        // The served country code picker sets the code.
        v = s.registerPage()
        v.click(R.id.textPhoneCode)
        val picker = ShadowDialog.getLatestDialog()
        // Filters the picker's list so that row 0, bound and clicked as the list would, is the
        // searched country.
        picker.findViewById<EditText>(com.hbb20.R.id.editText_search).setText("Kazakhstan")
        val list = picker.findViewById<RecyclerView>(com.hbb20.R.id.recycler_countryDialog)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.createViewHolder(list, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }.itemView.performClick()
        assertEquals("+7", v.findViewById<TextView>(R.id.textPhoneCode).text.toString())

        v.type(R.id.editPhone, "7012345678")
        v.type(R.id.editPassword, "secret1")
        v.click(R.id.btnRegister)
        waitUntil { s.activity.shown is CheckCodeFragment }
        val c = s.activity.shown!!.requireView()
        val button = c.findViewById<View>(R.id.btnCheckCode)
        // The button is enabled only at five characters; four leave it off.
        assertFalse(button.isEnabled)
        c.type(R.id.editCode, "0000")
        assertFalse(button.isEnabled)
        c.type(R.id.editCode, "00000")
        assertTrue(button.isEnabled)
        button.performClick()
        // A wrong code is reported in a dialog, not a toast.
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text?.toString() == "Неправильный код" }

        c.type(R.id.editCode, s.code("SMS to 77012345678"))
        button.performClick()
        waitUntil { s.activity.shown is AuthFragment }
        // The phone is stored as prefix 7 followed by the digits, without +.
        assertEquals("77012345678", Prefs.instance.user!!.phone)
        // The session token matches the new user's token.
        assertEquals(Prefs.instance.user!!.token, Prefs.instance.token)
    }
}
