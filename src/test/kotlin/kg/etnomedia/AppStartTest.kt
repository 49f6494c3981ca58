package kg.etnomedia

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startLoadsTheHomePageAndShowsHome() {
        val backend = Backend.fresh()
        val activity = launchMain()
        waitUntil { Prefs.instance.getHomePageData() != null && activity.shown is HomeFragment }
        assertTrue(backend.log.any { it.startsWith("GET /api/base/homePage") })
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.navView).visibility)
    }
}
