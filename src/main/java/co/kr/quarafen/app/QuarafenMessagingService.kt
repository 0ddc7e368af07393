/*
 * Receives Firebase pushes, stores each new token in preferences, and turns each message into a
 * notification that opens MainActivity with a checked navigation path. Messages are dropped when
 * push_enabled is unset or false, or when the notification permission is missing on Android 13 and
 * later.
 */
package co.kr.quarafen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class QuarafenMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("quarafen", MODE_PRIVATE).edit().putString("push_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Notifications are shown only when the user has enabled push.
        val prefs = getSharedPreferences("quarafen", MODE_PRIVATE)
        if (!prefs.getBoolean("push_enabled", false)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channel(this)
        val path = NavigationPolicy.safePushPath(message.data["path"])
        val intent = Intent(this, MainActivity::class.java).putExtra("push_path", path)
        // This hash is both the PendingIntent request code and the notification ID, so messages
        // with distinct IDs keep separate intents and notifications. The timestamp covers messages
        // without an ID.
        val id = (message.messageId ?: System.currentTimeMillis().toString()).hashCode()
        val pending = PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, "quarafen_updates")
            .setSmallIcon(R.drawable.push_icon)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: "QUARAFEN")
            .setContentText(message.notification?.body ?: message.data["body"] ?: "새로운 안내를 확인하세요.")
            .setContentIntent(pending).setAutoCancel(true).build()
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    companion object {
        /**
         * Creating a channel whose ID already exists adds no duplicate, so this can run before
         * every post. The ID must match the one the builder uses.
         */
        fun channel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("quarafen_updates", "QUARAFEN 주문·서비스 알림", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }
}
