/*
 * Robolectric tests feed FCM messages straight into MyFirebaseMessagingService and inspect three
 * results: the notification recorded by the shadow NotificationManager, the title and body saved
 * in Prefs, and the Firebase SDK's topic queue. deliver creates a fresh service for each message
 * and wraps the given key/value pairs in a RemoteMessage bundle. posted demands exactly one
 * notification, so each test posts only one. The second test reads SDK-internal fields by
 * reflection, so it depends on those field names.
 */
package kg.etnomedia.push

import android.app.NotificationManager
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.fcm.MyFirebaseMessagingService
import kg.etnomedia.launchMain
import kg.etnomedia.shown
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun deliver(vararg pairs: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // All pairs go into one Bundle as strings; RemoteMessage reads the gcm.n.* keys as a
        // notification payload and the rest as data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
    }

    /**
     * single() fails when none or more than one notification was posted.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun notificationMessageIsPostedAndShownOnHome() {
        Backend.fresh()
        // The SDK hands messages to the service the manifest registers for MESSAGING_EVENT.
        val found = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        // The manifest must register the service for the MESSAGING_EVENT action in this package,
        // or resolveService returns null and the !! fails.
        assertEquals(MyFirebaseMessagingService::class.java.name, found!!.serviceInfo.name)

        deliver("gcm.n.e" to "1", "gcm.n.title" to "Жаңы тасма", "gcm.n.body" to "Манас: Начало эми сайтта", "from" to "/topics/etnomedia")

        val n = posted()
        assertEquals("channel_main", n.channelId)
        assertEquals("Жаңы тасма", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Манас: Начало эми сайтта", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The content intent targets MainActivity, so tapping the notification opens the app.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = launchMain()
        waitUntil { activity.shown is HomeFragment }
        // Home shows the saved text as a dialog, then clears it.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Жаңы тасма", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals("Манас: Начало эми сайтта", dialog.findViewById<TextView>(android.R.id.message).text)
        // Once the dialog is shown the saved body is cleared to null.
        assertNull(Prefs.instance.getNotificationBody())
    }

    @Test
    fun dataMessageWithoutTextGetsDefaultsAndNewTokenSubscribes() {
        // No notification payload and no title/body in the data: the defaults are posted and saved.
        deliver("from" to "/topics/etnomedia", "kind" to "news")
        val n = posted()
        assertEquals("channel_main", n.channelId)
        assertEquals("Уведомление", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        // A missing text and an empty one both count as "".
        assertEquals("", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString() ?: "")
        assertEquals("Уведомление", Prefs.instance.getNotificationTitle())
        // Saved as "", not null, unlike the cleared value after Home shows it.
        assertEquals("", Prefs.instance.getNotificationBody())

        // A new token queues the subscription to the app's topic in the SDK's topic store; the
        // development topic is for debuggable builds only. (Its store is a static that outlives a
        // test's app here, so it is read where the SDK keeps it.)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        val topics = Class.forName("com.google.firebase.messaging.TopicsStore")
        fun field(name: String, of: Any?) = topics.getDeclaredField(name).apply { isAccessible = true }.get(of)
        // Null when the SDK has not created its store yet or the weak reference was cleared;
        // waitUntil keeps polling until the queue holds something.
        fun queue() = (field("topicsStoreWeakReference", null) as WeakReference<*>?)?.get()
            ?.let { (field("sharedPreferences", it) as SharedPreferences).getString("topic_operation_queue", "") }
        waitUntil { queue()?.isNotEmpty() == true }
        val end = System.currentTimeMillis() + 500
        // Half a second more lets any second subscription be queued before the exact comparison,
        // which would then fail.
        waitUntil { System.currentTimeMillis() > end }
        assertEquals("S!etnomedia,", queue())
    }
}
