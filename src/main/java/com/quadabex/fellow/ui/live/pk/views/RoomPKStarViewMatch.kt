/*
 * Match panel whose countdown label shows a seconds count from the pk and, when tapped, asks the
 * API to cancel matching for the current room, sending nothing when no room is current.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_star_pk_match.view.*

class RoomPKStarViewMatch(context: Context) : RoomPKStarViewBase(context) {

    init {
        inflate(context,R.layout.item_room_star_pk_match, this)

        txtCountdown.onClick {
            cancelStar()
        }

        this.clipCorner(10.dp)
    }

    private fun cancelStar() {
        LiveCenter.currentRoom?.let {
            ApiService.api.roomCancelMatch(it.id).compose(RxSchedulers.ioMapMain()).showHUD(context).toastError().subscribe({ a ->
            }, { e ->
            })
        }
    }

    override fun tick(fromReload: Boolean) {
        pk?.let {
            // The seconds shown are match_seconds (0 if null) plus duration(): with 10 and 5 the
            // label ends in 15s. It is redrawn on every timer tick and pk assignment.
            txtCountdown.text = "取消匹配${(it.match_seconds ?: 0) + it.duration()}s"
        }
    }
}
