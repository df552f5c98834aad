package com.quadabex.fellow.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.manager.ActivityManager
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.ui.MainActivity

/**
 * Receives the clicks on the app's notifications (NotificationUtil pushes and the LiveService
 * notification). The PushModel comes in the "message" extra: a push with a link opens the link,
 * one without (the live notification) brings the app back to the front.
 */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getParcelableExtra<PushModel>("message")
        val link = message?.link.orEmpty()
        val top = ActivityManager.topRef.get()
        if (ActivityManager.mainRef.get() == null || top == null) {
            // The app is not running: start the main screen, which opens the link once it is up.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_LINK, link)
            )
            return
        }
        if (link.isNotEmpty()) {
            Router.startUri(top, link)
        } else {
            // Brings the last shown activity (e.g. the live room) to the front.
            context.startActivity(
                Intent(context, top.javaClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }
}
