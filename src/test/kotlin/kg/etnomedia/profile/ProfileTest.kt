/*
 * Robolectric tests drive MainActivity from the bottom navigation into the profile screen and each
 * of its sub-screens. They check three things: the views, the backend's request log and what Prefs
 * holds afterwards. The private extension helpers either move between screens or fill a form, and
 * each navigation helper waits for the expected fragment, so the next call acts on that screen's
 * views. Every test begins with startAs("demo", "demo12345"), so counts such as the two existing
 * profiles come from that account. Inside the long test the order matters: later steps use the
 * password set earlier and a session dropped by backend.reset().
 */
package kg.etnomedia.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import kg.etnomedia.BUY_PACKAGE_11
import kg.etnomedia.MainActivity
import kg.etnomedia.buyPaid
import kg.etnomedia.R
import kg.etnomedia.launchHome
import kg.etnomedia.post
import kg.etnomedia.shown
import kg.etnomedia.videoAndBack
import kg.etnomedia.ui.auth.AuthFragment
import kg.etnomedia.ui.profile.*
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Setting selectedItemId fires the menu's selection as a tap would, and waiting for
     * ProfileFragment lets callers read its views straight after.
     */
    private fun MainActivity.toProfile() {
        findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_profile
        waitFor<ProfileFragment>()
    }

    /**
     * Used after screens that do not return by themselves, such as the purchases list or a refused
     * profile add.
     */
    private fun MainActivity.backToProfile() {
        onBackPressed()
        waitFor<ProfileFragment>()
    }

    /** Name + spinner entry → add; returns once the screen has gone back or a toast was shown. */
    private fun MainActivity.addProfile(name: String, entry: Int) {
        // The last adapter position is the "add" tile; with demo's two profiles the adapter holds
        // three items, so this clicks position 2.
        list().clickItem(list().adapter!!.itemCount - 1)
        waitFor<AddProfileFragment>()
        findViewById<android.widget.EditText>(R.id.editUsername).setText(name)
        findViewById<Spinner>(R.id.spinner).setSelection(entry)
        // Entry 0 leaves btnAdd disabled and any other entry enables it; waiting for that state
        // first means the click below is pressed on a settled button, and for entry 0 it sends
        // nothing.
        waitUntil { findViewById<Button>(R.id.btnAdd).isEnabled == (entry != 0) }
        click(R.id.btnAdd)
    }

    private fun MainActivity.changePassword(old: String, new: String, again: String) {
        // Values are set exactly as given; checking length, match and the old password is left to
        // the screen and the backend.
        for ((id, s) in listOf(R.id.editOldPassword to old, R.id.editNewPassword to new, R.id.editNewPassword2 to again))
            findViewById<android.widget.EditText>(id).setText(s)
        click(R.id.btnChangePassword)
    }

    @Test
    fun signedInUserGoesThroughProfileFavouritesPurchasesSubscriptionPasswordAndLogout() {
        val a = startAs("demo", "demo12345")

        // Profiles: the user's name, both profiles and the "add" tile; a new one is added.
        a.toProfile()
        assertEquals("demo", a.text(R.id.textUsername))
        assertEquals(3, a.list().adapter!!.itemCount)
        // Spinner entry 3 is sent as "13_plus", as the log check below confirms.
        a.addProfile("Дети", 3)
        waitToast("Профиль создан")
        a.waitFor<ProfileFragment>()
        assertTrue(backend.log.any { it.startsWith("POST /api/users/addSubProfile") && "\"13_plus\"" in it })
        // The new profile is appended after the existing ones in the stored user.
        assertEquals(listOf("demo", "Балапан", "Дети"), Prefs.instance.user!!.profile.map { it.first_name })
        // Three profiles plus the "add" tile.
        assertEquals(4, a.list().adapter!!.itemCount)

        // Favourites: one added from a video's details, fifteen more already there: two pages.
        a.openDetails(201)
        a.waitFor<VideoDetailsFragment>()
        a.click(R.id.btnFavorite)
        waitToast("Добавлено")
        (1101..1115).forEach { backend.post("/api/videos/addToFavourites", "{\"videoid\":$it}") }
        a.backToProfile()
        a.click(R.id.textFavorites)
        waitUntil { a.shown is FavoritesFragment && a.list().adapter!!.itemCount == 15 }
        // Back from a video: the first page shows once.
        a.videoAndBack()
        // Fifteen, not thirty: returning from the video must not append the first page a second
        // time.
        assertEquals(15, a.list().adapter!!.itemCount)
        // A large scroll reaches the end of the list and triggers page 2, which holds the
        // sixteenth favourite.
        a.list().scrollBy(0, 5000)
        waitUntil { a.list().adapter!!.itemCount == 16 }
        assertTrue(backend.log.any { it.startsWith("GET /api/videos/myList?paginate=1&page=2") })
        // The empty-list message stays hidden while the list has items.
        assertEquals(View.GONE, a.findViewById<View>(R.id.textView).visibility)

        // Purchases: billing is unpaid, so none.
        a.backToProfile()
        a.click(R.id.textPurchases)
        waitUntil { a.shown is PurchasesFragment && a.findViewById<View>(R.id.textView).visibility == View.VISIBLE }
        assertEquals(0, a.list().adapter!!.itemCount)

        // Subscription: none.
        a.backToProfile()
        a.click(R.id.textSubscription)
        waitUntil { a.shown is MySubscriptionFragment && a.findViewById<View>(R.id.viewEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.viewSubscription).visibility)

        // Change password: short and mismatched new passwords are stopped here; a wrong old one by the backend.
        a.backToProfile()
        a.click(R.id.textSettings)
        a.waitFor<SettingsFragment>()
        a.click(R.id.textChangePassword)
        a.waitFor<ChangePasswordFragment>()
        a.changePassword("demo12345", "abc", "abc")
        waitToast("Пароль слишком короткий")
        a.changePassword("demo12345", "newpass1", "newpass2")
        waitToast("Новые пароли не совпадают")
        // Neither of the two locally refused attempts reached the backend.
        assertFalse(backend.log.any { it.startsWith("POST /api/users/update") })
        a.changePassword("wrong1234", "newpass1", "newpass1")
        // The backend's own message follows the "Ошибка: " prefix.
        waitToast("Ошибка: Неверный текущий пароль")
        a.changePassword("demo12345", "newpass1", "newpass1")
        waitToast("Пароль успешно изменен")
        a.waitFor<SettingsFragment>()
        // A session the server no longer knows: its 401 carries no field errors.
        a.click(R.id.textChangePassword)
        a.waitFor<ChangePasswordFragment>()
        backend.reset()
        // newpass1 is the current password after the change above, so the reset session is the
        // only cause of failure here.
        a.changePassword("newpass1", "newpass2", "newpass2")
        waitToast("Ошибка: HTTP 401 Unauthorized")
        // A failed change stays on ChangePasswordFragment, so back is pressed by hand.
        a.onBackPressed()
        a.waitFor<SettingsFragment>()

        // Logout: user and token gone, the profile screen offers sign-in.
        a.click(R.id.textLogout)
        (waitDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.waitFor<ProfileFragment>()
        assertNull(Prefs.instance.user)
        assertNull(Prefs.instance.token)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnAuth).visibility)
        a.click(R.id.btnAuth)
        a.waitFor<AuthFragment>()
    }

    @Test
    fun pickedProfileIsKeptAcrossARestartAndFiltersByItsLevel() {
        // A var, because a new activity replaces it after the simulated restart.
        var a = startAs("demo", "demo12345")
        backend.post("/api/videos/addToFavourites", "{\"videoid\":202}") // 16_plus
        backend.post("/api/videos/addToFavourites", "{\"videoid\":205}") // 7_plus
        a.toProfile()
        // After sign-in the first profile, id 11, is selected.
        assertEquals(11, Prefs.instance.selectedProfile!!.user_profile_id)
        // Position 1 is the second profile, id 12, whose level is 7_plus (see the levels asserted
        // in the next test).
        a.list().clickItem(1)
        assertEquals(12, Prefs.instance.selectedProfile!!.user_profile_id)

        // A restart reads user, token and the picked profile back from storage.
        Prefs().init(RuntimeEnvironment.getApplication())
        // Prefs is initialised again with the application and home is launched anew, so the
        // asserts below read values back after that re-initialisation.
        a = launchHome()
        assertEquals("demo", Prefs.instance.user!!.username)
        assertEquals(12, Prefs.instance.selectedProfile!!.user_profile_id)
        a.toProfile()
        a.click(R.id.textFavorites)
        // Only one of the two favourites passes the 7_plus profile's filter: video 205, not 202.
        waitUntil { a.shown is FavoritesFragment && a.list().adapter!!.itemCount == 1 }
        assertTrue(backend.log.last { it.startsWith("GET /api/videos/myList") }.contains("maturity_level=7_plus"))
    }

    @Test
    fun addProfileSendsTheLevelOfEachSpinnerEntryAndShowsBackendErrors() {
        val a = startAs("demo", "demo12345")
        a.toProfile()

        // The first entry keeps the button disabled and sends nothing.
        a.addProfile("Никто", 0)
        // Clicking the disabled button did nothing; the loop below counts requests from one, which
        // proves none was sent.
        assertFalse(a.findViewById<Button>(R.id.btnAdd).isEnabled)
        a.backToProfile()
        // demo has 2 profiles; the stand-in allows 5, so the last two entries are refused.
        val sent = listOf(null, "7_plus", "13_plus", "16_plus", "18_plus")
        for (entry in 1..5) {
            a.addProfile("P$entry", entry)
            // 2 existing + 3 added = 5, the backend's limit, so entries 4 and 5 get 400 and the
            // add screen stays up.
            if (entry <= 3) {
                waitToast("Профиль создан")
                a.waitFor<ProfileFragment>()
            } else {
                waitToast("Ошибка создания профиля HTTP 400 Bad Request")
                a.backToProfile()
            }
            val req = backend.log.filter { it.startsWith("POST /api/users/addSubProfile") }
            // Every attempt, accepted or refused, is logged once, so after entry n there are
            // exactly n requests.
            assertEquals(entry, req.size)
            assertTrue(req.last(), "\"first_name\":\"P$entry\"" in req.last())
            val level = sent[entry - 1]
            // With no level the key is left out entirely rather than sent as null.
            if (level == null) assertFalse(req.last(), "maturity_level" in req.last())
            else assertTrue(req.last(), "\"maturity_level\":\"$level\"" in req.last())
        }
        assertEquals(listOf("demo", "Балапан", "P1", "P2", "P3"), Prefs.instance.user!!.profile.map { it.first_name })
        // Refused profiles are not stored; stored levels match what was sent, and the two original
        // profiles keep null and 7_plus.
        assertEquals(listOf(null, "7_plus", null, "7_plus", "13_plus"), Prefs.instance.user!!.profile.map { it.maturity_level })
    }

    @Test
    fun aPaidSubscriptionShowsThePackageAndItsDates() {
        val a = startAs("demo", "demo12345")
        backend.buyPaid(BUY_PACKAGE_11)
        a.toProfile()
        a.click(R.id.textSubscription)
        waitUntil { a.shown is MySubscriptionFragment && a.findViewById<View>(R.id.viewSubscription).visibility == View.VISIBLE }
        // Start and end dates follow the local date of the run; the end is 30 days after it, so a
        // start on day N shows day N + 30.
        val today = java.time.LocalDate.now()
        assertEquals("Пакет: Подписка на 1 месяц", a.text(R.id.textTitle))
        assertEquals("Начало: $today", a.text(R.id.textStartDate))
        assertEquals("Окончание: ${today.plusDays(30)}", a.text(R.id.textEndDate))
    }
}
