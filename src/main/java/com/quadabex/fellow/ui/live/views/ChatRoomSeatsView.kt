/*
 * Lays out a pool of seat views in a grid and keeps the pool the same length as seatList. Existing
 * views are reused, so each one reloads only when its own seat changes. Taps from every item are
 * passed on to onSeatClick, and playSprite sends a sprite to the seat whose position matches.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.MessageSprite
import com.quadabex.fellow.model.RoomSeat
import com.quadabex.fellow.model.User

class ChatRoomSeatsView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var seatList: List<RoomSeat> = listOf()
        set(value) {
            field = value
            reloadSeats()
        }
    private var userMap: MutableMap<Int, User> = mutableMapOf()
    private var seatViews: MutableList<ChatRoomSeatItemView> = mutableListOf()
    private val gridView: RoomSeatsGridView = RoomSeatsGridView(context, null)
    var onSeatClick: ((RoomSeat) -> Unit)? = null

    init {
        addView(gridView, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    fun playSprite(sprite: MessageSprite) {
        // Sprites without a position are skipped, and so are views without a seat.
        val position = sprite.position ?: return
        seatViews.forEach {
            val seat = it.seat ?: return@forEach
            if (seat.position == position) {
                it.playSprite(sprite)
            }
        }
    }

    private fun reloadSeats() {
        val count = seatList.count()
        // Shrinks the pool by removing the surplus tail: with 8 views and 5 seats, views 5 to 7
        // are removed.
        if (seatViews.count() > count) {
            seatViews.subList(count, seatViews.count()).forEach {
                it.removeFromSuperview()
            }
            seatViews = seatViews.subList(0, count)
        } else if (seatViews.count() < count) {
            repeat(count - seatViews.count()) {
                ChatRoomSeatItemView(context, null).apply {
                    // Reads this view's onSeatClick at tap time, so it can be set after the items
                    // exist.
                    onSeatClick = { this@ChatRoomSeatsView.onSeatClick?.invoke(it) }
                }.also {
                    gridView.addView(it)
                    seatViews.add(it)
                }
            }
        }
        seatViews.forEachIndexed { index, view ->
            view.seat = seatList.getOrNull(index)
        }

        requestLayout()
    }
}
