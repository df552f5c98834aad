/*
 * Shows one chat-room seat: the occupant's name, avatar, mute badge, speaking ripple and charm
 * count, or the seat title with a lock or empty-seat icon when vacant. Each seat assignment runs
 * reload. For a new user, reload sets the charm outright; when the same user stays, it animates
 * the charm to the new value. playSprite overlays one sprite frame on the avatar.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.core.view.children

import com.quadabex.fellow.ext.animatorObservable
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.MessageSprite
import com.quadabex.fellow.model.RoomSeat
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.item_room_seat.view.*

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class ChatRoomSeatItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var seat: RoomSeat? = null
        set(value) {
            // Reloads when anything of the seat changes (its user, lock, mute or charm), or
            // whenever the new id is null. Assigning an equal seat is ignored.
            if (field != value || value?.id == null) {
                field = value
                reload()
            }
        }
    var onSeatClick: ((RoomSeat) -> Unit)? = null
    /**
     * Only updated while the seat is occupied, and decides whether a charm change animates (same
     * user) or jumps (new user).
     */
    private var lastUserID: String? = null
    /**
     * Disposed before any new count-up starts, so two animations never drive txtFav at once.
     */
    private var charmDisposable: Disposable? = null
    private var currentCharm: Int? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_room_seat, this).run {
            viewVolume.avatarSize = 60.dp
        }

        onClick {
            // Taps are ignored while no seat is assigned.
            onSeatClick?.invoke(seat ?: return@onClick)
        }
    }

    private fun setCurrentCharm(value: Int?) {
        currentCharm = value
        // A null charm hides the count but keeps its space, and a negative charm sets the label's
        // selected state.
        txtFav.invisibleIf(currentCharm == null)
        txtFav.text = (value ?: 0).toString()
        txtFav.isSelected = (value ?: 0) < 0
    }

    fun playSprite(sprite: MessageSprite) {
        // Earlier sprite frames are removed first, so only the new one is shown.
        seatRoot.children.forEach {
            if (it is SpriteFrameView) {
                it.removeFromSuperview()
            }
        }
        seatRoot.addView(
            SpriteFrameView(context, null).apply {
                removeOnFinished = true
                showBgColor = true
                this.sprite = sprite
            },
            2,
            RelativeLayout.LayoutParams(60.dp, 60.dp).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = 15.dp
            }
        )
    }

    fun reload() {
        val user = seat?.user
        if (user != null) {
            txtName.isEnabled = true
            txtName.text = user.remark()
            GlideUtil.loadAvatar(context, imgView, user.avatar, user.gender)
            imgMute.goneIf(!(seat?.mute ?: false))
            // A different user, including the first one, gets the charm at once with no animation.
            if (lastUserID != user.id) {
                setCurrentCharm(seat?.charm)
                charmDisposable?.dispose()
            } else {
                charmDisposable?.dispose()
                val newCharm = seat?.charm
                if (newCharm != null) {
                    val oldCharm = currentCharm ?: 0
                    // The animation takes 50 ms per unit of change, capped at 300 ms: going from 2
                    // to 4 takes 100 ms, and from 2 to 10 takes 300 ms.
                    val duration = min(300, abs(newCharm - oldCharm) * 50)
                    charmDisposable = animatorObservable(duration.toLong()).onMain()
                        .subscribe {
                            // Each emitted value scales the whole difference: going from 2 to 10,
                            // a value of 0.5 shows 2 + 4 = 6.
                            val adjustBy = ((newCharm - oldCharm) * it).roundToInt()
                            setCurrentCharm(oldCharm + adjustBy)
                        }
                } else {
                    setCurrentCharm(null)
                }
            }
            lastUserID = user.id
        } else {
            imgMute.gone()
            imgView.setImageResource(if (seat?.locked ?: false) { R.mipmap.host_live_lock } else { R.mipmap.host_live_set })
            txtName.isEnabled = false
            txtName.text = seat?.title
            // Clearing the charm means that if the same user sits here again, the count animates
            // up from 0.
            setCurrentCharm(null)
            charmDisposable?.dispose()
        }
        viewVolume.user = seat?.user
    }
}
