/*
 * Shows a full-screen admin menu overlay whose panel is pinned to the bottom, slides up and dims
 * the backdrop. Each of the six buttons reports its RoomAdminMoreAction through onAction and then
 * starts the exit through removeAnimated. A tap on the backdrop also starts the exit. Once
 * isRemoving is set, further taps are ignored, and the view detaches itself when the slide-out
 * finishes.
 */
package com.quadabex.fellow.ui.live.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_admin_more.view.*
import org.jetbrains.anko.wrapContent

class ChatRoomAdminMoreView @JvmOverloads constructor(context: Context) : RelativeLayout(
    context
) {
    var onAction: ((RoomAdminMoreAction) -> Unit)? = null
    var onDismissed: (() -> Unit)? = null

    /**
     * Set once by removeAnimated and never cleared, so an instance can be shown and dismissed only
     * once.
     */
    private var isRemoving = false

    lateinit var contentView: View

    enum class RoomAdminMoreAction(val value: Int) {
        CHAT(1),
        IMAGE(2),
        MIC(3),
        SET(4),
        ADMIN(5),
        MUTE(6)
    }

    /**
     * Ignores taps once the exit has begun. Otherwise it runs onAction first, while the view is
     * still attached, and then onDismissed through removeAnimated.
     */
    fun onClickAction(action: RoomAdminMoreAction) {
        if (isRemoving) return
        onAction?.invoke(action)
        removeAnimated()
    }

    init {
        // Matching the parent lets the overlay catch taps anywhere outside the panel.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val content = LayoutInflater.from(context)
            .inflate(R.layout.dialog_live_admin_more, null)
        content.apply {
            // The mic button starts selected when the current session is muted, and its label
            // follows that selected state.
            btnOpenMic.isSelected = LiveCenter.currentRoomSession?.mute == true
            btnOpenMic.text = if (btnOpenMic.isSelected) {
                "静音中"
            } else {
                "开麦中"
            }
            btnChat.onClick {
                onClickAction(RoomAdminMoreAction.CHAT)
            }
            btnChatPic.onClick {
                onClickAction(RoomAdminMoreAction.IMAGE)
            }
            btnOpenMic.onClick {
                onClickAction(RoomAdminMoreAction.MIC)
            }
            btnSet.onClick {
                onClickAction(RoomAdminMoreAction.SET)
            }
            btnAdmin.onClick {
                onClickAction(RoomAdminMoreAction.ADMIN)
            }
            btnMute.onClick {
                onClickAction(RoomAdminMoreAction.MUTE)
            }
        }
        contentView = content
        addView(content,
            LayoutParams(wrapContent, wrapContent).apply {
                addRule(ALIGN_PARENT_BOTTOM)
            }
        )
        // Tapping outside the panel dismisses it
        onClick {
            removeAnimated()
        }
        // On entrance the backdrop goes from 0 to 0.3 while the panel rises from 150dp below its
        // place to 0, both over 400 ms.
        playBackgroundColorAnimation(0f, 0.3f, duration = 400)
        Glider.glide(Skill.ExpoEaseOut, 600f,
            ObjectAnimator.ofFloat(contentView, "translationY", 150f.dp, 0f))
            .apply {
                duration = 400
            }
            .start()
    }

    fun removeAnimated() {
        // onDismissed fires when the exit begins, not when the view is detached. Only the first
        // call fires it and starts the exit.
        if (isRemoving) return
        isRemoving = true
        onDismissed?.invoke()
        // The exit mirrors the entrance but is quicker: the backdrop fades in 200 ms and the panel
        // drops 150dp in 300 ms.
        playBackgroundColorAnimation(0.3f, 0f, duration = 200)
        Glider.glide(Skill.ExpoEaseOut, 600f,
            ObjectAnimator.ofFloat(contentView, "translationY", 0f, 150f.dp)).apply {
            duration = 300
            start()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Detaching only after the slide-out ends keeps the exit animation visible.
                    removeFromSuperview()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
        }
    }
}
