// Part of the stand-in for the NetEase NIM SDK (not an SDK class): the status-bar notification the
// SDK posts for a message that reaches the logged-in account while no activity of the app is
// started. Tapping it opens the configured entrance activity with the message in the SDK's extra.
// None is posted while notifications are toggled off, and the config's hideContent leaves the
// message's text out.
package com.netease.nimlib.sdk

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.netease.nimlib.sdk.msg.model.IMMessage

internal object StatusBarNotifier : Application.ActivityLifecycleCallbacks {
    private const val EXTRA_NOTIFY_CONTENT = "com.netease.nim.EXTRA.NOTIFY_CONTENT"
    private const val CHANNEL = "nim_message"

    private var app: Application? = null
    var config: StatusBarNotificationConfig? = null
    private var started = 0
    var enabled = true

    fun init(context: Context, options: SDKOptions?) {
        val application = context.applicationContext as Application
        if (application !== app) {
            app = application
            started = 0
            application.registerActivityLifecycleCallbacks(this)
            enabled = true
        }
        config = options?.statusBarNotificationConfig
    }

    fun onReceived(message: IMMessage) {
        val context = app ?: return
        val entrance = config?.notificationEntrance ?: return
        if (started > 0 || !enabled) return
        val id = message.sessionId.hashCode()
        val intent = Intent(context, entrance).putExtra(EXTRA_NOTIFY_CONTENT, arrayListOf(message))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(config?.notificationSmallIconId?.takeIf { it != 0 } ?: context.applicationInfo.icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(message.content?.takeIf { it.isNotEmpty() && config?.hideContent != true } ?: "你收到一条新消息")
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, flags))
            .build()
        manager.notify(id, notification)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
