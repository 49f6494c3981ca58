package kg.etnomedia

import android.os.Looper
import androidx.fragment.app.Fragment
import backend.BackendStub
import kg.etnomedia.utils.Constants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

/** The destination fragment the nav host shows now. */
val MainActivity.shown: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        ?.childFragmentManager?.primaryNavigationFragment
