/*
 * Opens the right chat from a NIM notification tap, then closes itself. If the main activity is
 * not alive it starts it instead and skips the chat. Otherwise it reads the first message from the
 * notification extras and opens a user or group chat for its session.
 */
package com.quadabex.fellow.ui.msg

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.manager.ActivityManager
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.ui.MainActivity

class NimPushProxyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ActivityManager.mainRef.get() == null) {
            MainActivity.start(this)
            finish()
            return
        }
        try {
            if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
                val notify = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as java.util.ArrayList<*>?
                if (notify != null && notify.size > 0) {
                    // A cast failure here or above lands in the catch block, so the activity still
                    // finishes.
                    val msg = notify[0] as IMMessage
                    val nimUser = NimLib.getUserMap(msg)
                    if (nimUser?.user != null) {
                        BaseChatActivity.start(this, nimUser.user!!, msg.sessionId)
                    } else if (nimUser?.group != null) {
                        BaseChatActivity.start(this, nimUser.group!!, msg.sessionId)
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs on every path after the main-activity check, so this screen never stays open.
        finish()
    }
}
