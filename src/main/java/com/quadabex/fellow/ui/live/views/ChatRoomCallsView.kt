/*
 * Shows the users currently on a call line with the host in the current room. It starts as a
 * compact float with overlapping avatars and a count, and a tap turns it into an expanded grid
 * over a dimmed backdrop. Setting room calls reload, which rebuilds the avatars and grid only when
 * the ordered list of line users changes. expand and fold switch between the two states by
 * animating the float's alpha, the backdrop and the container.
 */
package com.quadabex.fellow.ui.live.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.playAlphaAnimation
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.dialog.ChatRoomUserInfoDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_call_list.view.*
import kotlinx.android.synthetic.main.item_room_line_user.view.*

class ChatRoomCallsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet
) : LinearLayout(context, attr) {
    private var animator: ValueAnimator? = null
    private var isExpanding = false
    // User ids from the last rebuild. They are compared with list equality, so a reorder also
    // counts as a change.
    private var lastCallUserIds: List<String> = emptyList()
    var room: Room? = null
        set(value) {
            field = value
            reload()
        }

    init {
        // Hidden until reload finds a matching room with at least one line user. The container
        // also starts transparent, so only the float shows.
        invisible()
        LayoutInflater.from(context).inflate(R.layout.dialog_live_call_list, this).apply {
            viewCallContainer.alpha = 0f
        }
        viewCallFloat.onClick {
            expand()
        }
    }

    private fun expand() {
        isExpanding = true
        viewCallFloat.playAlphaAnimation(0f, 200)
        this.playBackgroundColorAnimation(0f, 0.5f, 300)
        playContainerAnimation(false)
        // While expanded, a tap anywhere on this view folds it. fold then clears isClickable so
        // the collapsed view stops taking taps.
        onClick {
            fold()
        }
    }

    private fun fold() {
        isExpanding = false
        viewCallFloat.playAlphaAnimation(1f, 200)
        this.playBackgroundColorAnimation(0.5f, 0f, 300)
        playContainerAnimation(true)
        isClickable = false
    }

    // When isFold is true the value runs from 1 to 0, otherwise from 0 to 1. Scale is 0.8 plus a
    // fifth of the value, so 0.5 gives 0.9 and the container grows from 80% to full size as it
    // fades in.
    private fun playContainerAnimation(isFold: Boolean) {
        animator = if (isFold) {
            ValueAnimator.ofFloat(1f, 0f)
        } else {
            ValueAnimator.ofFloat(0f, 1f)
        }
        animator?.apply {
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                viewCallContainer.alpha = value
                viewCallContainer.scaleX = 0.8f + value * 0.2f
                viewCallContainer.scaleY = 0.8f + value * 0.2f
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    animator = null
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
            duration = 300
            start()
        }
    }

    fun reload() {
        // Hides when no room is set or it is not the current room. The room == null check covers
        // the case where both ids are null and would compare equal.
        if (LiveCenter.currentRoom?.id != room?.id || room == null) {
            invisible()
            return
        }
        // Only LINING entries that have a user count, and a missing session or call_list yields an
        // empty list.
        val callUserIds =
            LiveCenter.currentRoomSession?.call_list?.filter {
                it.status == RoomLineStatus.LINING.value && it.user != null
            } ?: emptyList()
        val ids = callUserIds.mapNotNull { it.user?.id }
        txtCallListTitle.text =
            ids.size.toString() + "个人正在与主播连线…"
        visibleIf(ids.isNotEmpty())

        // Title and visibility are refreshed on every call, but the views are rebuilt only when
        // the ids differ.
        if (ids == lastCallUserIds) return
        viewAvatars.removeAllViews()
        // Avatars overlap each other; only the last one keeps its full height
        callUserIds.reversed().forEachIndexed { index, roomLineUser ->
            val view = RoundedImageView(context)
            view.cornerRadius = 24f.dp
            view.setBorderColor(Color.WHITE)
            view.borderWidth = 1f.dp
            view.layoutParams = LayoutParams(48.dp, 48.dp).apply {
                // After reversal the last index holds the first line user. With 48dp avatars and a
                // -40dp margin, every other avatar shows only an 8dp strip.
                bottomMargin = if (index == callUserIds.size - 1) 0 else (-40).dp
            }
            view.isOval = true
            GlideUtil.loadAvatar(context, view, roomLineUser?.user?.avatar, roomLineUser?.user?.gender)
            viewAvatars.addView(view)
        }
        viewCallGrids.removeAllViews()
        viewCallGrids.preferColumnCount = 4
        viewCallGrids.gridHeight = (65.dp)
        callUserIds.forEach {
            val callUserView = CallUserView(context)
            callUserView.user = it.user
            viewCallGrids.addView(callUserView)
        }
        lastCallUserIds = ids
    }

    // One grid cell. Setting user loads its avatar and passes the user to the volume view, and a
    // tap opens the user info dialog when a user is set.
    class CallUserView @JvmOverloads constructor(context: Context) : LinearLayout(context) {
        var user: User? = null
            set(value) {
                field = value
                GlideUtil.loadAvatar(
                    context,
                    imgAvatar, value?.avatar, value?.gender
                )
                viewVolume.user = value
            }

        init {
            LayoutInflater.from(context).inflate(R.layout.item_room_line_user, this).apply {
                viewVolume.avatarSize = 48.dp
            }
            onClick {
                user?.apply {
                    ChatRoomUserInfoDialog.showUser(context, this)
                }
            }
        }
    }
}
