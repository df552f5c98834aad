/*
 * Shows a one-shot floating banner for a UniversalFloatMsg and then removes itself. init inflates
 * the layout, hides the background and content, and lifts the content 60dp. Setting message fills
 * the avatar, name, title and HTML text, then fades both parts in. It also schedules the whole
 * view to fade and slide up before it is taken out of its parent. Tapping opens the sender's
 * profile.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.quadabex.fellow.ext.activity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_top_float_message.view.*

class UniversalTopFloatView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var message: UniversalFloatMsg? = null
        set(value) {
            field = value
            GlideUtil.loadAvatar(context, imgAvatar, message?.user?.avatar, message?.user?.gender, "mthumb")
            txtUserNickname.text = message?.user?.remark()
            txtTitle.text = message?.title
            txtMsg.setHtml(message?.msg)
            viewBg.animate().alpha(1f).setDuration(400).start()
            viewContent.animate().alpha(1f).translationY(0f).setDuration(500).setInterpolator(FastOutSlowInInterpolator()).start()

            // Starts 3500 ms after message is set and runs for 200 ms, then detaches the view from
            // its parent.
            animate().setStartDelay(3500).alpha(0f).translationY(-100f.dp).setDuration(200)
                    .withEndAction {
                        this.removeFromSuperview()
                    }.start()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_top_float_message, this)
        viewBg.alpha = 0f
        viewContent.apply {
            alpha = 0f
            translationY = (-60f).dp
        }
        // Inside a ChatRoomActivity this opens the user dialog of its current fragment; anywhere
        // else UserDetailActivity starts. Nothing happens without a message or user.
        onClick {
            message?.let { m->
                m.user?.let {u->
                    when(val act = context.activity) {
                        is ChatRoomActivity -> act.currentFragment?.showUserDialog(u)
                        else -> UserDetailActivity.start(context, u)
                    }
                }
            }
        }
    }

}
