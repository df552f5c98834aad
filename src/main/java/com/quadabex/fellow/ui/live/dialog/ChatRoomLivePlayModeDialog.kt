/*
 * Shows a bottom-anchored panel of three play-mode buttons for a live room and marks the one
 * matching the current room session. initViews inflates the layout, wires each button and seeds
 * selectType from LiveCenter. Every tap stores the new mode and calls reloadSelected, which
 * repaints the buttons and posts the mode to the server. A successful reply passes its messages to
 * LiveCenter and closes all view dialogs, while an error shows a toast.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomPlayMode
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_live_room_play_mode.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomLivePlayModeDialog(val room: Room): ChatRoomBaseViewDialog() {
    /**
     * The mode shown as checked, which reloadSelected reads; each button tap overwrites it first.
     */
    private var selectType: RoomPlayMode = RoomPlayMode.DEFAULT
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_play_mode, null)
        contentView.btnDefault.onClick {
            selectType = RoomPlayMode.DEFAULT
            reloadSelected()
        }
        contentView.btnWin.onClick {
            selectType = RoomPlayMode.WIN
            reloadSelected()
        }
        contentView.btnReward.onClick {
            selectType = RoomPlayMode.REWARD
            reloadSelected()
        }
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // The session's stored play_mode is passed to from() as is, and it is null when there is
        // no current session.
        selectType = RoomPlayMode.from(LiveCenter.currentRoomSession?.play_mode)
        // False means opening the dialog only paints the current mode and makes no server request.
        reloadSelected(false)
    }

    // Highlights the selected mode; with update set, also sends it to the server.
    private fun reloadSelected(update: Boolean = true) {
        // A background of 0 clears the check image from unselected buttons, so only the button
        // matching selectType shows it.
        contentView.btnDefault.setBackgroundResource(if (selectType == RoomPlayMode.DEFAULT) R.mipmap.house_type_check else 0)
        contentView.btnWin.setBackgroundResource(if (selectType == RoomPlayMode.WIN) R.mipmap.house_type_check else 0)
        contentView.btnReward.setBackgroundResource(if (selectType == RoomPlayMode.REWARD) R.mipmap.house_type_check else 0)
        if (update) {
            // The progress dialog is dismissed in doFinally, so it closes after both success and
            // error.
            val dialog = ProgressDialogBuilder.build(context).apply { show() }
            ApiService.api.roomAdminPlayMode(room.id, mapOf("play_mode" to selectType.value))
                    .doFinally { dialog.dismiss() }
                    .compose(RxSchedulers.ioMapMain())
                    .subscribe({
                        LiveCenter.onNewMessageList(it.list)
                        dismissAllViewDialogs()
                    }) {
                        showToast(it.toString())
                    }
        }
    }
}
