/*
 * Shared helpers for the purchase tests. startAs must run first: it resets the backend into a
 * top-level property that the tests read as backend, signs in, and launches the home screen. The
 * other helpers navigate through the activity's NavController and find videos among the cached
 * home page's editor picks. They also lay out lists so their rows exist, and wait for dialogs and
 * toasts through Robolectric's shadows.
 */
package kg.etnomedia.profile

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.item
import kg.etnomedia.launchHome
import kg.etnomedia.signIn
import kg.etnomedia.shown
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Reading this before any startAs call throws.
 */
lateinit var backend: BackendStub

/** A fresh stand-in, [username] signed in, then the app started up to its home screen. */
fun startAs(username: String, password: String): MainActivity {
    backend = Backend.fresh()
    signIn(username, password)
    return launchHome()
}

/**
 * The controller of the nav host placed in fragmentContainer.
 */
val MainActivity.nav get() = (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).navController

/**
 * Needs the home page already cached, and throws if no editor pick has that id.
 */
fun homeVideo(id: Int): Video = Prefs.instance.getHomePageData()!!.editor_picks.first { it.videoid == id }

fun MainActivity.openDetails(id: Int) {
    val v = homeVideo(id)
    nav.navigate(R.id.videoDetailsFragment, bundleOf("video" to v, "title" to v.title))
}

/**
 * check fails when the view had no click listener, since performClick then returns false.
 */
fun MainActivity.click(id: Int) = check(findViewById<View>(id).performClick())

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Lays out the list, as a screen would, and returns it. */
fun MainActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
    // Measured and laid out at exactly 720×1200, so the adapter's visible rows exist as child
    // views.
    val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
    measure(exactly(720), exactly(1200))
    layout(0, 0, 720, 1200)
}

/** A tap on item [pos]. */
fun RecyclerView.clickItem(pos: Int) = check(item(pos).performClick())

fun waitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == text }

fun waitDialog(): Dialog {
    // Returns the newest dialog, but only once it is showing.
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog()
}
