package kg.etnomedia

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.google.gson.JsonParser
import kg.etnomedia.ui.auth.AuthViewModel
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Constants
import kg.etnomedia.utils.Prefs
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The backend stand-in on the address the app's setting names; started once, reset per test.
 * Another test run on this machine may hold the port: it waits for it.
 */
object Backend {
    private val stub by lazy { BackendStub(URL(Constants.BASE_URL).port).apply { start(this) } }

    fun fresh(): BackendStub = stub.apply { reset() }

    /** Runs [block] with the backend down. */
    fun down(block: () -> Unit) {
        stub.stop()
        try {
            block()
        } finally {
            start(stub)
        }
    }

    private fun start(stub: BackendStub) {
        val end = System.currentTimeMillis() + 1_800_000
        while (runCatching { stub.start() }.isFailure) {
            check(System.currentTimeMillis() < end) { "port of ${Constants.BASE_URL} stays in use" }
            Thread.sleep(1000)
        }
    }
}

/** The orders the app sends for "ppv" video 201 (150 сом) and for package 11 (115 сом). */
const val BUY_VIDEO_201 = """{"type":"pvod","amount":150,"video_id":201,"pay_system":"paybox","platform":"android"}"""
const val BUY_PACKAGE_11 = """{"type":"package","amount":115,"package_id":11,"pay_system":"paybox","platform":"android"}"""

/**
 * Pays an [order] (the JSON the app sends) at the stand-in as the signed-in user, with the billing
 * stand-in set to answer paid by this code, in the tests alone.
 */
fun BackendStub.buyPaid(order: String) {
    val page = JsonParser.parseString(post("/api/payment/create", order))
        .asJsonObject["data"].asJsonObject["pg_redirect_url"].asString
    billing = { true }
    try {
        (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
    } finally {
        billing = { false }
    }
}

/** A request straight to the stand-in as the signed-in user (fixture data, not app behaviour). */
fun BackendStub.post(path: String, body: String): String {
    val c = URL(baseUrl + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", Prefs.instance.getTokenForRequest())
    c.outputStream.use { it.write(body.toByteArray()) }
    check(c.responseCode == 200) { "$path: ${c.responseCode}" }
    return c.inputStream.reader().readText()
}

/** Runs the main looper until [done] holds; the app's network calls finish on other threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** launchMain(), then waits until the first load has gone back to Home. */
fun launchHome(): MainActivity = launchMain().also { it.waitFor<HomeFragment>() }

/** Waits until the nav host shows a [T] with its view, and returns it. */
inline fun <reified T : Fragment> MainActivity.waitFor(): T {
    waitUntil { shown is T && shown!!.view != null }
    return shown as T
}

/** Signs in through the app's own AuthViewModel (the sign-in screens are driven in auth/). */
fun signIn(username: String, password: String) {
    AuthViewModel(GlobalContext.get().get()).signIn(username, password)
    waitUntil { Prefs.instance.user?.username == username }
}

/** The item view the list's adapter makes and binds for [pos], as the list would show it. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.item(pos: Int): View {
    val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return a.createViewHolder(this, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
}

/**
 * Opens the first video of the shown screen's list and comes back, as a user does; returns once
 * that screen shows again with nothing loading, and its list as it is then.
 */
fun MainActivity.videoAndBack(): RecyclerView {
    val screen = shown!!
    screen.requireView().findViewById<RecyclerView>(R.id.recyclerView).item(0).performClick()
    waitUntil { shown !== screen }
    onBackPressed()
    val loading = ViewModelProvider(screen).get(LoadViewModel::class.java).dataLoading
    waitUntil { shown === screen && screen.view != null && loading.value == false }
    return screen.requireView().findViewById(R.id.recyclerView)
}

/** The destination fragment the nav host shows now. */
val MainActivity.shown: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        ?.childFragmentManager?.primaryNavigationFragment
