/*
 * Turns a push payload into a system notification and cancels notifications by id.
 * showNotification does nothing without a cached user. When the payload has a live gift or shout
 * card, it first posts an OnBigGiftPush event on EventBus, then shows a notification whose tap
 * broadcasts the payload to NotificationClickReceiver. getNotificationBuilder creates the "taowo"
 * channel on Android O and later before returning the builder.
 */
package com.quadabex.fellow.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.quadabex.fellow.OnBigGiftPush
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.push.NotificationClickReceiver
import com.quadabex.taowo.R
import org.greenrobot.eventbus.EventBus

object NotificationUtil {

    private fun getManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun showNotification(context: Context, pushModel: PushModel) {
        // When CacheManager.user is null, the method returns before the EventBus post and before
        // any notification is shown.
        CacheManager.user ?: return
        if (pushModel.live_gift != null || pushModel.shout_card != null) {
            EventBus.getDefault().post(
                OnBigGiftPush(
                    pushModel.live_gift,
                    pushModel.shout_card,
                    pushModel.link,
                    null
                )
            )
        }
        // The current time in milliseconds, truncated to Int, is both the notification id and the
        // PendingIntent request code. Distinct request codes keep each notification's intent
        // extras apart, because FLAG_UPDATE_CURRENT would overwrite the extras of a matching
        // earlier PendingIntent.
        val id = System.currentTimeMillis().toInt()
        val intent = Intent(context, NotificationClickReceiver::class.java)
        intent.putExtra("message", pushModel)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A null title falls back to a default text here. The builder separately replaces an empty
        // title with another default.
        val title = pushModel.title ?: "你收到一条消息"
        val content = pushModel.content ?: ""


        val builder =
            getNotificationBuilder(context, title, content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
        getManager(context).notify(id, builder.build())
    }

    /**
     * 取消通知
     *
     * @param manageId 唯一标识ID
     */
    fun cancel(context: Context, manageId: Int) {
        // manageId is the id passed to notify, which in showNotification is the time-based id.
        getManager(context).cancel(manageId)
    }

    private fun getNotificationBuilder(
        mContext: Context, title: String, content: String,
        channelId: String = "taowo"
    ): NotificationCompat.Builder {
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // change its importance, lights, vibration or sound, so the settings below apply only the
        // first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    channelId,
                    mContext.packageName, NotificationManager.IMPORTANCE_HIGH
                )

            channel.canBypassDnd()//可否绕过，请勿打扰模式
            channel.enableLights(false)//闪光
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET//锁屏不显示通知
            channel.lightColor = Color.RED//指定闪光是的灯光颜色
            channel.enableVibration(false)//是否允许震动
            channel.setSound(null, null)
            channel.group
            channel.setBypassDnd(true)//设置可以绕过，请勿打扰模式
            getManager(mContext).createNotificationChannel(channel)
        }


        // On versions before O, NotificationCompat ignores the channel id.
        return NotificationCompat.Builder(mContext, channelId)
            .setAutoCancel(true)
            .setContentTitle(if (title.isEmpty()) "猎心" else title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_notification_small_logo)
    }
}
