/*
 * Hosts a RoomPKStarView pinned to the end edge and keeps it inside this layout's height after
 * drags or size changes. update() must get every pk change, because it compares against lastPK to
 * spot the moment a star PK begins. Within the first 10 seconds of a star PK, it plays a VS intro
 * overlay. Two user panels slide in from both screen edges and the VS icon springs into view.
 * After a pause, the overlay slides back out and is removed. pkVSView tracks the overlay currently
 * shown.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_star_pk_vs.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class RoomPKStarAnchorView(context: Context) : RelativeLayout(context) {
    private var pkVSView: FrameLayout? = null
    private var lastPK: RoomPK? = null

    /**
     * Re-clamps the star when its height changes or a drag ends, so it never stays partly outside
     * the layout.
     */
    var star = RoomPKStarView(context, null).apply {
        this@RoomPKStarAnchorView.addView(this, RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(ALIGN_PARENT_END)
        })

        addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            // 高度有变化说明内容有变化
            if (oldBottom - oldTop != bottom - top) {
                checkStarBounds()
            }
        }
        this.onDragFinished = { checkStarBounds() }
    }

    fun update(room: Room, pk: RoomPK?) {
        star.pk = pk

        // 当前没有任何PK，pk不为空并且star不为空说明收到starPK开启事件
        if (lastPK?.star == null && pk?.star != null) {
            // The intro is shown only when duration minus countdown is at most 10. For example,
            // duration 300 with countdown 295 gives 5 and shows it, while countdown 280 gives 20
            // and skips it.
            if (pk.star!!.duration - pk.star!!.countdown <= 10) {
                pk.star?.user?.let {
                    // Both the room's user and the star user are needed. If either is null, no
                    // intro is shown.
                    room.user?.let { fromUser ->
                        showVSStart(fromUser, it, pk)
                    }
                }
            }
        }

        // When the PK ends, the overlay is removed at once instead of waiting for its animation.
        if (pk == null) {
            pkVSView?.removeFromSuperview()
            pkVSView = null
        }

        // Remember this pk so the next call detects only a new start, not an ongoing PK.
        lastPK = pk
    }

    private fun showVSStart(fromUser: User, toUser: User, pk: RoomPK) {
        // A new intro replaces any overlay that is still animating.
        pkVSView?.removeFromSuperview()

        pkVSView = FrameLayout(context).apply {
            this@RoomPKStarAnchorView.addView(this, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                addRule(CENTER_IN_PARENT)
            })

            inflate(context, R.layout.item_room_star_pk_vs, this)
            context.loadAvatar(imgAvatarVSMe, fromUser.avatar, fromUser.gender)
            context.loadAvatar(imgAvatarVSOther, toUser.avatar, toUser.gender)

            txtVSMe.text = fromUser.remark()
            txtVSOther.text = toUser.remark()

            val screenWidth = context.screenWidth()
            // The panels start one full screen width off the left and right edges and slide to 0
            // over 700 ms.
            viewVSMe.translationX = -screenWidth.toFloat()
            viewVSOther.translationX = screenWidth.toFloat()

            imgVSIcon.alpha = 0f
            imgVSIcon.scaleX = 0f
            imgVSIcon.scaleY = 0f

            // The wins labels are hidden when the count is null. Their text is still set in that
            // case.
            txtWinsMe.goneIf(pk.star?.my_wins == null)
            txtWinsMe.text = "${pk.star?.my_wins}连胜"

            txtWinsOther.goneIf(pk.star?.other_wins == null)
            txtWinsOther.text = "${pk.star?.other_wins}连胜"

            viewVSMe.animate()
                .setDuration(700)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
                .start()

            viewVSOther.animate()
                .setDuration(700)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
                .start()

            // At 400 ms the spring scales and fades in the icon. After it ends, the overlay waits
            // 2 s, slides out over 400 ms and shrinks the icon.
            postDelayed({
                springObservable(20.0, 4.0)
                    .doFinally {
                        postDelayed({
                            viewVSMe.animate().setDuration(400)
                                .translationX(-screenWidth.toFloat()).start()

                            viewVSOther.animate().setDuration(400)
                                .translationX(screenWidth.toFloat()).start()

                            imgVSIcon.animate().scaleX(0.2f).scaleY(0.2f).alpha(0f)
                                .withEndAction {
                                    this@apply.removeFromSuperview()
                                    // Clear the field only if it still points to this overlay. A
                                    // newer showVSStart may already have replaced it.
                                    if (pkVSView === this@apply) pkVSView = null
                                }
                                .start()
                        }, 2000)
                    }
                    .subscribe { value ->
                        imgVSIcon.alpha = value.toFloat()
                        imgVSIcon.scaleX = value.toFloat()
                        imgVSIcon.scaleY = value.toFloat()
                    }
            }, 400)
        }
    }

    /**
     * Animates translationY back into the range 0 to height minus star.height. For example, with
     * height 600, star height 100 and translationY 550, the bottom reaches 650, so it moves to
     * 500.
     */
    private fun checkStarBounds() {
        // 上出界
        if (star.translationY < 0) {
            star.animate().translationY(0f).start()
        } else if (star.translationY + star.height > height) {
            // 下出界
            star.animate().translationY(height.toFloat() - star.height).start()
        }
    }
}
