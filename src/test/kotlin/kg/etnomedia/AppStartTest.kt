package kg.etnomedia

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.ui.load.LoadFragment
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startLoadsTheHomePageCachesItAndGoesBackHome() {
        val backend = Backend.fresh()
        val activity = launchMain()
        assertTrue(activity.shown is LoadFragment)
        waitUntil { activity.shown is HomeFragment }

        // Exactly one home page request is made during the whole start.
        assertEquals(1, backend.log.count { it.startsWith("GET /api/base/homePage") })
        val cached = Prefs.instance.getHomePageData()!!
        assertTrue(cached.videos_by_category.any { it.category_name == "Арт хаус" })
        // With a fresh cache, no update is due yet.
        assertFalse(Prefs.instance.isTimeToUpdate())
        val navView = activity.findViewById<BottomNavigationView>(R.id.navView)
        assertEquals(View.VISIBLE, navView.visibility)
        assertEquals(4, navView.menu.size())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar).visibility)
    }

    @Test
    fun aNewerVersionInFirestoreAsksForTheUpdateInsteadOfLoading() {
        val backend = Backend.fresh()
        val version = FirebaseFirestore.getInstance().collection("app_info").document("version")
        // Publishing version code 20 makes the app ask for an update, as the dialog below checks.
        version.set(mapOf("versionCode" to 20))
        try {
            val activity = launchMain()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Обновите приложение чтобы продолжить",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertTrue(activity.shown is LoadFragment)
            // No home page request is made while the dialog is showing.
            assertTrue(backend.log.none { it.contains("homePage") })

            // The negative button ends the activity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            waitUntil { activity.isFinishing }
        } finally {
            // Restores 19 even when the test fails, so later tests read the old value.
            version.set(mapOf("versionCode" to 19))
        }
    }

    @Test
    fun withTheBackendDownTheLoadScreenStaysAndNothingIsCached() {
        Backend.fresh()
        Backend.down {
            // Built through the controller rather than launchMain, so that the same activity can
            // be recreated below.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val load = activity.shown as LoadFragment
            val viewModel = ViewModelProvider(load).get(LoadViewModel::class.java)
            // The failure arrives asynchronously, so the test polls the view model's error.
            waitUntil { viewModel.error.value != null }

            assertTrue(viewModel.error.value is ConnectException)
            assertTrue(activity.shown is LoadFragment)
            assertNull(Prefs.instance.getHomePageData())

            // Re-created with the update still due (as after a process restore): the restored load
            // screen shows again.
            val again = controller.recreate().get()
            waitUntil { again.shown is LoadFragment }
        }
    }
}
