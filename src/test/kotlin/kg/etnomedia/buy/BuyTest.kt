/*
 * Runs pay-per-view and subscription purchases end to end against the backend that startAs sets
 * up. The helpers chain the screens: watch opens details and the watch dialog, pay taps a payment
 * method and waits for its order, payCode handles the code screens, and webPayment plays the part
 * of the WebView. Orders are read back from the backend's request log, so each pay call expects
 * exactly one new payment-create request and checks fragments of its JSON body. Setting
 * backend.billing to true turns the web payment's result dialog from failure into success, after
 * which the video streams.
 */
package kg.etnomedia.buy

import android.app.Dialog
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import kg.etnomedia.BUY_VIDEO_201
import kg.etnomedia.MainActivity
import kg.etnomedia.buyPaid
import kg.etnomedia.R
import kg.etnomedia.enums.PaymentMethod
import kg.etnomedia.enums.PaymentMethod.*
import kg.etnomedia.item
import kg.etnomedia.profile.*
import kg.etnomedia.shown
import kg.etnomedia.ui.buy.*
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.ui.video.VideoFragment
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuyTest {

    /**
     * Recomputed from the log on every read, so the counts taken before and after a tap differ.
     */
    private val orders get() = backend.log.filter { it.startsWith("POST /api/payment/create") }

    /**
     * AlertDialog shows its message text in android.R.id.message.
     */
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    /** Details of [id] → watch → the dialog's buy/subscribe button. */
    private fun MainActivity.watch(id: Int, price: String) {
        openDetails(id)
        waitFor<VideoDetailsFragment>()
        click(R.id.btnMovie)
        val d = waitDialog()
        // "150 сом" marks a paid video; video 202 shows "Нужна подписка" and leads to the
        // subscription screen instead.
        assertEquals(price, d.findViewById<TextView>(R.id.tvPrice).text.toString())
        d.findViewById<TextView>(R.id.btnBuy).performClick()
    }

    /** Taps [m] and checks the order sent; returns once the next screen shows. */
    private fun MainActivity.pay(m: PaymentMethod, vararg expect: String) {
        // Counted before the tap, so the wait below can tell when exactly one new order has
        // arrived.
        val n = orders.size
        // List rows follow PaymentMethod's declaration order, so a method's ordinal is its row.
        list().clickItem(m.ordinal)
        // Both conditions must hold; an order refused with an error leaves BuyFragment showing, so
        // this wait would never end.
        waitUntil { orders.size == n + 1 && shown !is BuyFragment }
        // PAY24 and MBANK must order through "bs"; every other method goes through "paybox".
        val system = if (m == PAY24 || m == MBANK) "bs" else "paybox"
        // The last order's body is the failure message, so a missing fragment shows what was
        // actually sent.
        for (e in listOf(*expect, "\"pay_system\":\"$system\"")) assertTrue(orders.last(), e in orders.last())
    }

    /** Pay code screen: the code and the "paid" dialog; then back to the methods. */
    private fun MainActivity.payCode() {
        assertTrue(text(R.id.textCode).matches(Regex("\\d{6}")))
        click(R.id.btnIvePaid)
        // Dismissed so that this dialog, still showing, cannot satisfy the next waitDialog.
        waitDialog().apply { assertTrue(message().startsWith("Платеж поступит")) }.dismiss()
        onBackPressed()
        waitFor<BuyFragment>()
    }

    /** What the WebView would do: load the order's payment page and hand its redirect to the client. */
    private fun MainActivity.webPayment(): AlertDialog {
        waitFor<WebViewFragment>()
        val web = findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        // The page the fragment loaded must lie under the backend's /pay/ path.
        assertTrue(page, page.startsWith(backend.baseUrl + "/pay/"))
        val c = URL(page).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        // Handing the redirect target to the client is how the app learns the outcome; it then
        // returns to BuyFragment and shows a dialog.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, c.getHeaderField("Location"))
        waitFor<BuyFragment>()
        return waitDialog() as AlertDialog
    }

    @Test
    fun ppvVideoWatchDialogLeadsToPayCodesAndAFailedWebPayment() {
        val a = startAs("demo", "demo12345")
        a.watch(201, "150 сом")
        a.waitFor<BuyFragment>()
        for (m in PaymentMethod.values()) a.list().item(m.ordinal).apply {
            assertEquals(m.title + m.desc, findViewById<TextView>(R.id.textTitle).text.toString() + findViewById<TextView>(R.id.textDesc).text)
            assertNotNull(findViewById<ImageView>(R.id.imageView).drawable)
        }

        // A pvod order for video 201 at 150.
        val video = arrayOf("\"type\":\"pvod\"", "\"video_id\":201", "\"amount\":150")
        a.pay(PAY24, *video)
        a.waitFor<Pay24Fragment>()
        a.payCode()
        a.pay(MBANK, *video)
        a.waitFor<MBankFragment>()
        a.payCode()
        a.pay(CARD, *video)
        // With billing left unset, the redirect ends in "Ошибка оплаты".
        a.webPayment().apply { assertEquals("Ошибка оплаты", message()) }.dismiss()

        // Nothing was paid: watching still asks to buy.
        a.onBackPressed()
        a.waitFor<VideoDetailsFragment>()
        a.click(R.id.btnMovie)
        assertEquals("150 сом", waitDialog().findViewById<TextView>(R.id.tvPrice).text.toString())
        assertFalse(backend.log.any { it.startsWith("GET /api/stream/") })
    }

    @Test
    fun subscribeScreenListsPackagesAndLeadsToAPayCodeAndAFailedWebPayment() {
        val a = startAs("demo", "demo12345")
        a.watch(202, "Нужна подписка")
        a.waitFor<SubscribeFragment>()
        // Waits for all four packages to load.
        waitUntil { a.list().adapter?.itemCount == 4 }
        assertEquals(listOf("49 сом", "115 сом", "590 сом", "990 сом"),
            (0 until 4).map { a.list().item(it).findViewById<TextView>(R.id.textPrice).text.toString() })
        val desc = a.findViewById<TextView>(R.id.textDesc).text as Spanned
        // single() also asserts that there is exactly one coloured span.
        val span = desc.getSpans(0, desc.length, ForegroundColorSpan::class.java).single()
        assertEquals("299 сом", desc.substring(desc.getSpanStart(span), desc.getSpanEnd(span)))
        assertEquals(ContextCompat.getColor(a, R.color.green), span.foregroundColor)

        // Row 1 is the 115 сом package, whose order carries package_id 11.
        a.list().clickItem(1)
        a.waitFor<BuyFragment>()
        val pkg = arrayOf("\"type\":\"package\"", "\"package_id\":11", "\"amount\":115")
        a.pay(MBANK, *pkg)
        a.waitFor<MBankFragment>()
        a.payCode()
        a.pay(ELSOM, *pkg)
        // ELSOM goes through the web page, and an unpaid result must not report success.
        assertFalse(a.webPayment().message().contains("успешно"))
    }

    @Test
    fun paidWebPaymentShowsSuccessAndTheVideoThenPlays() {
        val a = startAs("demo", "demo12345")
        backend.billing = { true }
        a.watch(201, "150 сом")
        a.waitFor<BuyFragment>()
        a.pay(UMAI, "\"video_id\":201")
        val d = a.webPayment()
        assertEquals("Фильм успешно куплен", d.message())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.waitFor<VideoDetailsFragment>()
        // The details screen reloads its video; tapping before is_paid turns true would ask to buy
        // again.
        val details = ViewModelProvider(a.shown!!).get(LoadViewModel::class.java)
        waitUntil { details.video.value?.is_paid == true }
        a.click(R.id.btnMovie)
        a.waitFor<VideoFragment>()
        waitUntil { a.findViewById<PlayerView>(R.id.playerView).player != null }
        assertTrue(backend.log.any { it.startsWith("GET /api/stream/201") })
    }

    @Test
    fun eachMethodOrdersWithItsPaySystemAndAnOrderErrorShowsItsToast() {
        val a = startAs("demo", "demo12345")
        // Opens the payment list for video 204 directly, skipping the watch dialog.
        a.nav.navigate(R.id.buyFragment, bundleOf("video" to homeVideo(204)))
        a.waitFor<BuyFragment>()
        for (m in PaymentMethod.values()) {
            a.pay(m, "\"type\":\"pvod\"", "\"video_id\":204")
            val next = when (m) {
                PAY24 -> Pay24Fragment::class.java
                MBANK -> MBankFragment::class.java
                else -> WebViewFragment::class.java
            }
            assertTrue(m.name, next.isInstance(a.shown))
            a.onBackPressed()
            a.waitFor<BuyFragment>()
        }

        // The backend refuses a second purchase of a bought video: its error shows as a toast.
        backend.buyPaid(BUY_VIDEO_201)
        a.onBackPressed()
        a.waitFor<HomeFragment>()
        a.nav.navigate(R.id.buyFragment, bundleOf("video" to homeVideo(201)))
        a.waitFor<BuyFragment>()
        // Taps the row directly rather than calling pay, whose wait for leaving BuyFragment never
        // ends on a refused order.
        a.list().clickItem(CARD.ordinal)
        waitToast("HTTP 409 Conflict")
        assertTrue(a.shown is BuyFragment)
    }
}
