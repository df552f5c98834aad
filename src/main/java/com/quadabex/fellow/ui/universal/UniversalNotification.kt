/*
 * Filters incoming site-wide notifications, dropping any whose id was already seen or that have
 * expired, then shows them on the top activity's UI thread when the app is in front, or stashes
 * them until onAppResumed runs. Each notification may carry a router link, a tip dialog and a
 * float message, and each part is handled on its own. tipDialogRef is shared with
 * UniversalTipDialog, which sets and clears it, so one tip dialog is tracked at a time.
 */
package com.quadabex.fellow.ui.universal

import android.app.Activity
import android.content.Context
import android.util.Log
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.OnBigGiftPush
import com.quadabex.fellow.manager.ActivityManager
import com.quadabex.fellow.model.Universal
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.model.UniversalTipMsg
import com.quadabex.fellow.util.GsonUtil
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

/**
 * 全站通知
 */
object UniversalNotification {
    private const val TAG = "Universal"

    private val historyIds = arrayListOf<String>()
    private val stashed = ArrayList<Universal>()
    var tipDialogRef = WeakReference<UniversalTipDialog>(null)

    fun onUniversal(universal: Universal) {
        // Only non-null ids are ever recorded, so a notification without an id is never treated as
        // a repeat.
        if (historyIds.contains(universal.id)) {
            Log.d(TAG, "Repeat:${GsonUtil.toJson(universal)}")
            return
        }
        if (universal.isExpired()) {
            Log.d(TAG, "Expired:${GsonUtil.toJson(universal)}")
            return
        }

        Log.d(TAG, GsonUtil.toJson(universal))
        // The id is recorded before showing or stashing, so a copy that arrives while the first is
        // still stashed is also skipped.
        universal.id?.let { historyIds.add(it) }

        if (ActivityManager.isAppFront()) {
            val context = ActivityManager.topRef.get() ?: return
            context.runOnUiThread {
                if (universal.direct_link.isNullOrEmpty() == false) {
                    showLink(context, universal.direct_link!!)
                }
                if (universal.tip_msg != null) {
                    showTipMsg(context, universal.tip_msg!!)
                }
                if (universal.float_msg != null) {
                    showFloat(context, universal.float_msg!!)
                }
            }
        } else {
            stashed.add(universal)
        }
    }

    fun onAppResumed() {
        // Stashed items are checked for expiry again, since time has passed while the app was in
        // the background.
        stashed.removeAll { it.isExpired() }

        // This list is mutable because the loop below consumes it.
        val links = stashed.mapNotNull { it.direct_link }.filter { it.isNotEmpty() }.toMutableList()
        val tips = stashed.mapNotNull { it.tip_msg }
        val floats = stashed.mapNotNull { it.float_msg }
        ActivityManager.topRef.get()?.apply {
            this.runOnUiThread {
                // Only the last stashed tip is shown; earlier tips are discarded.
                tips.lastOrNull()?.let { showTipMsg(this, it) }
                // A repeated link is opened only once, at its last occurrence
                while (links.isNotEmpty()) {
                    val link = links.removeFirstOrNull() ?: continue
                    if (!links.contains(link)) {
                        showLink(this, link)
                    }
                }
                // Every stashed float message is posted, in arrival order.
                floats.forEach { showFloat(this, it) }
            }
        }

        // The stash is cleared even when no activity is held, so those items are not shown later.
        stashed.clear()
    }

    private fun showFloat(context: Context, msg: UniversalFloatMsg) {
        // Only types 0 and 2 are posted; any other type is ignored.
        if (msg.type == 0 || msg.type == 2) {
            EventBus.getDefault().post(OnBigGiftPush(null, null, null, floatMsg = msg))
        }
    }

    private fun showTipMsg(context: Context, tip: UniversalTipMsg) {
        tipDialogRef.get()?.apply {
            // If the open dialog already shows the same non-null id, it is kept and nothing new is
            // shown; otherwise the old dialog is dismissed and the new tip replaces it.
            if (this.msg.id == tip.id && tip.id != null) return
            this.dismissAnimated()
        }
        UniversalTipDialog.newInstance(tip).show(context)
    }

    private fun showLink(context: Context, link: String) {
        Router.startUri(context, link)
    }
}
