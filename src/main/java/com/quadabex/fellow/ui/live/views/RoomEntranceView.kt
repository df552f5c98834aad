/*
 * Shows a banner announcing that a user has entered, then slides it across the screen and removes
 * it. The layout is inflated in init, so it must exist before `msg` is set, because the setter
 * finds the badges, nickname, message, background and thumbnail views by id. `show()` slides the
 * view in from the right edge, holds it, and slides it out to the left. It then detaches the view
 * and calls `onDismiss`.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.MsgBgDrawable
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.ui.live.adapter.RoomChatBadgesView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class RoomEntranceView(context: Context, attrs: AttributeSet?): RelativeLayout(context, attrs) {
    var onDismiss: (()->Unit)? = null
    /**
     * Each assignment rewrites every field. The background is replaced only when `bg_colors` is
     * non-null, so a reused view otherwise keeps its earlier decoration.
     */
    var msg: UniversalFloatMsg? = null
        set(value) {
            field = value
            findViewById<RoomChatBadgesView>(R.id.viewChatBadges).user = msg?.user
            findViewById<TextView>(R.id.txtUserNickname).text = msg?.user?.remark()
            // Both a null and an empty message fall back to the fixed text.
            findViewById<TextView>(R.id.txtMessage).text = msg?.msg.takeIf { !it.isNullOrEmpty() } ?: "来了"
            if (msg?.bg_colors != null) {
                findViewById<LinearLayout>(R.id.viewEntrance).background = MsgBgDrawable(true, 10f.dp).apply {
                    decorate(msg?.bg_colors, msg?.border_colors, msg?.bg_vertical)
                }
            }
            GlideUtil.loadImage(context, findViewById<ImageView>(R.id.imgThumb), msg?.thumb, "mthumb")
        }

    init {
        // Role badges are turned off once here, before any user is assigned to the badges view.
        LayoutInflater.from(context).inflate(R.layout.item_entrance_hud_cell, this)
            .findViewById<RoomChatBadgesView>(R.id.viewChatBadges).showRoles = false
    }

    /**
     * The timeline is an 800 ms eased slide-in, a 2000 ms hold from the start delay, then a 500 ms
     * slide-out to minus the screen width, about 3.3 s in total. `removeFromSuperview` runs before
     * `onDismiss`, so the callback sees the view already detached.
     */
    fun show() {
        val wd = context.screenWidth().toFloat()
        translationX = wd
        animate()
            .setInterpolator(FastOutSlowInInterpolator())
            .translationX(0f)
            .setDuration(800)
            .withEndAction {
                animate().translationX(-wd)
                    .setStartDelay(2000)
                    .setDuration(500)
                    .withEndAction {
                        removeFromSuperview()
                        onDismiss?.invoke()
                    }
            }.start()
    }
}
