/*
 * Receives Firebase Cloud Messaging pushes and turns each into a system notification.
 * onMessageReceived takes a title and body from the notification payload, or from the data map
 * when there is none, hands them to sendNotification, then stores them through Prefs.
 * sendNotification posts on the channel named by channelId, creating that channel first on Android
 * O and later, and opens MainActivity on tap. onNewToken subscribes the device to topics whenever
 * Firebase issues a new token.
 */
package kg.etnomedia.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.utils.Prefs

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Used both by the builder and by channel creation; the two must match or the notification has
     * no channel on Android O and later.
     */
    private val channelId = "channel_main"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e("FCM", "onMessageReceived")

        // When a notification payload is present, any data title or body is ignored.
        if (remoteMessage.notification != null) {
            // A missing title falls back to a fixed default and a missing body to empty text.
            val title = remoteMessage.notification?.title ?: "Уведомление"
            val body = remoteMessage.notification?.body ?: ""
            sendNotification(title, body)
            Prefs.instance.saveNotification(title, body)
        } else {
            // Data-only messages must carry "title" and "body" keys to show anything but the
            // defaults.
            val title = remoteMessage.data["title"] ?: "Уведомление"
            val body = remoteMessage.data["body"] ?: ""
            sendNotification(title, body)
            Prefs.instance.saveNotification(title, body)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("FCM", "token received")
        // Runs on every token refresh and subscribes each time; only a debuggable build also takes
        // the development topic.
        FirebaseMessaging.getInstance().subscribeToTopic("etnomedia")
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) FirebaseMessaging.getInstance().subscribeToTopic("etnomedia_dev")
    }

    private fun sendNotification(title: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationBuilder = NotificationCompat.Builder(
            this,
            channelId
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating an existing id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // The fixed id 0 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
