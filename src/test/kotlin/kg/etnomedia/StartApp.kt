package kg.etnomedia

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kg.etnomedia.ui.home.HomeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (mvn -B test -Dtest=StartApp; left out of the test run): starts the
 * backend stand-in, then App and MainActivity under Robolectric, and prints the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        Backend.fresh()
        val activity = launchMain()
        waitUntil { activity.shown is HomeFragment }
        waitUntil { texts(activity.window.decorView).size > 8 }
        println("First screen (${activity.shown?.javaClass?.simpleName}):")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
