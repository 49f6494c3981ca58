package kg.etnomedia.profile

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.models.Result
import kg.etnomedia.models.Video
import kg.etnomedia.repositories.AuthRepository
import kg.etnomedia.launchMain
import kg.etnomedia.shown
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

lateinit var backend: BackendStub

fun home(): MainActivity = launchMain().also { a -> waitUntil { a.shown is HomeFragment } }

/** A fresh stand-in, [username] signed in, then the app started up to its home screen. */
fun startAs(username: String, password: String): MainActivity {
    backend = Backend.fresh()
    signIn(username, password)
    return home()
}

inline fun <reified T : Fragment> MainActivity.waitFor() = waitUntil { shown is T }

/** Signs in through the app's own AuthRepository and stores the user as AuthViewModel.signIn does. */
fun signIn(username: String, password: String) = runBlocking {
    val r = GlobalContext.get().get<AuthRepository>().signIn(username, password)
    Prefs.instance.saveUser((r as Result.Success).data.user)
}

/** A request straight to the stand-in as the signed-in user (fixture data, not app behaviour). */
fun post(path: String, body: String) {
    val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Authorization", "Bearer " + Prefs.instance.token)
    c.outputStream.use { it.write(body.toByteArray()) }
    check(c.responseCode == 200) { "$path: ${c.responseCode}" }
}

val MainActivity.nav get() = (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).navController

fun homeVideo(id: Int): Video = Prefs.instance.getHomePageData()!!.editor_picks.first { it.videoid == id }

fun MainActivity.openDetails(id: Int) {
    val v = homeVideo(id)
    nav.navigate(R.id.videoDetailsFragment, bundleOf("video" to v, "title" to v.title))
}

fun MainActivity.click(id: Int) = check(findViewById<View>(id).performClick())

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Lays out the list, as a screen would, and returns it. */
fun MainActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
    val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
    measure(exactly(720), exactly(1200))
    layout(0, 0, 720, 1200)
}

/** Item [pos] of the list's adapter, bound as the list would show it. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.item(pos: Int): View {
    val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return a.createViewHolder(this, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
}

/** A tap on item [pos]. */
fun RecyclerView.clickItem(pos: Int) = check(item(pos).performClick())

fun waitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == text }

fun waitDialog(): Dialog {
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog()
}
