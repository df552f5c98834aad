/*
 * Runs as a started foreground service that keeps a low-priority notification posted while it
 * lives. onStartCommand reads an optional title and content from the start intent and wraps them
 * in a PushModel. It then passes that to buildNotification, which makes sure the channel exists on
 * Android O and later before building. Tapping the notification sends a broadcast carrying the
 * PushModel to NotificationClickReceiver.
 */
package com.quadabex.fellow

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Parcelable

import androidx.core.app.NotificationCompat

import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.push.NotificationClickReceiver
import com.quadabex.taowo.R

class LiveService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Falls back to a fixed title when the intent or the extra is null, while content may stay
        // null.
        val title = intent?.getStringExtra("title") ?: "猎心"
        val content = intent?.getStringExtra("content")
        // Notification id 1 is reused, so each new start command replaces the same notification.
        startForeground(1, buildNotification(applicationContext, PushModel(title, content, "", "")))
        // The system may recreate the service with a null intent, which the null-safe reads above
        // handle.
        return START_STICKY
    }

    private fun getManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun buildNotification(context: Context, pushModel: PushModel, curTime: Long = System.currentTimeMillis()): Notification {
        val manager = getManager(context)
        // Channels exist only from API 26, and the builder below must use this same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "biban_live",
                "猎心",
                NotificationManager.IMPORTANCE_NONE
            )

            channel.enableLights(true)
            channel.setShowBadge(false)
            channel.enableVibration(false)
            channel.vibrationPattern = longArrayOf(0L)
            manager.createNotificationChannel(channel)
        }
        val clickIntent = Intent(context, NotificationClickReceiver::class.java)
        // The cast throws ClassCastException unless PushModel implements Parcelable.
        clickIntent.putExtra("message", pushModel as Parcelable)
        // The request code is the millisecond time truncated to Int. FLAG_UPDATE_CURRENT replaces
        // the extras of any pending intent sharing that code.
        val clickPending = PendingIntent.getBroadcast(context, curTime.toInt(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(
            context, "biban_live"
        )
        builder
            .setWhen(curTime)
            .setContentTitle(pushModel.title)
            .setContentText(pushModel.content)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0L))
            .setTicker(pushModel.content)
            .setSmallIcon(R.mipmap.ic_notification_small_logo)
            .setContentIntent(clickPending)
        return builder.build()
    }


    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }
}
