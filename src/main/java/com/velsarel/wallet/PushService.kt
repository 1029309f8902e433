/*
 * Turns FCM callbacks into app actions. A rotated token goes to Push.register on a background
 * coroutine, tied to the session present when it arrived. Each notification message becomes a
 * system notification that opens MainActivity with the message data as extras.
 */
package com.velsarel.wallet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PushService : FirebaseMessagingService() {
    /**
     * SupervisorJob stops one failed registration coroutine from cancelling the scope, so later
     * tokens still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val session = Session(applicationContext).getToken() ?: return
        scope.launch {
            // The lambda rereads the stored session on each call, so a logout or account switch
            // makes it return false.
            Push.register(applicationContext, session, { Session(applicationContext).getToken() == session }, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages have no notification block and show nothing.
        val n = message.notification ?: return
        Push.createChannel(this)
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        message.data.forEach { (k, v) -> intent.putExtra(k, v) }
        // Key the PendingIntent off the FCM messageId so notifications with distinct data
        // payloads each keep their own tap target.
        val requestCode = message.messageId?.hashCode() ?: 0
        val pi = PendingIntent.getActivity(
            this, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "velsarel")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.notification_accent))
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching {
            // Reusing the messageId hash as notification id means a repeated messageId replaces
            // its notification; notify exceptions are swallowed.
            NotificationManagerCompat.from(this).notify(message.messageId?.hashCode() ?: 0, notification)
        }
    }
}
