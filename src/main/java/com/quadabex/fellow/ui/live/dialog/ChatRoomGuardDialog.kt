/*
 * Shows a bottom-anchored panel with a room's cover, title, announcement and entry state, and
 * turns each tap into a server action on that room. Delete and close taps ask for confirmation,
 * then a reason from the room's options list. The alert cell picks a message, and the enter cell
 * sends nothing once entry is recorded. All of these end in sendRequest. On success it copies the
 * returned cover, name and announcement into the constructor's Room, redraws the panel and
 * dismisses the dialog.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_live_room_guard.view.*

import org.jetbrains.anko.matchParent

class ChatRoomGuardDialog(val room: Room) : ChatRoomBaseViewDialog() {

    /**
     * Assigned only in initViews; calling reload or any click handler before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_guard, null)
        contentView.cellCover.onClick { deleteCover() }
        contentView.cellTitle.onClick { deleteTitle() }
        contentView.cellNotify.onClick { deleteNotify() }
        contentView.cellEnter.onClick { sendEnter() }
        contentView.cellAlert.onClick { sendAlert() }
        contentView.cellClose.onClick { closeRoom() }
        // Runs right after inflation so the texts and cover show the current room state before the
        // view is added.
        reload()

        // Full width and preferContentHeight tall, pinned to the bottom of the container.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, preferContentHeight).apply {
            this.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    fun reload() {
        contentView.apply {
            txtTitle.text = room.config?.guard?.title
            GlideUtil.loadAvatar(context, imgCover, room.cover, room.user?.gender)
            txtRoomTitle.text = "直播标题:${room.name}"
            txtRoomNotify.text = "公告:${room.announcement}"
            // A null config, null guard or null has_enter all count as not entered and show the
            // hidden-viewing prompt.
            txtEnterState.text = if (room.config?.guard?.has_enter == true) "已进入房间" else "当前隐身观看中，点击可发送进入直播间提示"
        }
    }


    private fun deleteNotify() {
        AlertDialog.Builder(context)
                .setTitle("确定要删除当前公告吗")
                .setPositiveButton("确定") { dialog, which -> sendRequestAlert("reset_notify") }
                .setNegativeButton("取消", null)
                .show()
    }

    private fun deleteCover() {
        AlertDialog.Builder(context)
                .setTitle("确定要删除当前封面吗")
                .setPositiveButton("确定") { dialog, which -> sendRequestAlert("cover") }
                .setNegativeButton("取消", null)
                .show()
    }

    private fun deleteTitle() {
        AlertDialog.Builder(context)
                .setTitle("确定要删除当前标题吗")
                .setPositiveButton("确定") { dialog, which -> sendRequestAlert("title") }
                .setNegativeButton("取消", null)
                .show()
    }

    private fun sendEnter() {
        // Once entry is recorded, further taps return without a request or progress dialog.
        if (room.config?.guard?.has_enter == true)
            return
        sendRequest("enter", "")
    }

    private fun sendAlert() {
        // With no messages the picker opens with an empty list, so no request can be sent.
        val items = room.config?.guard?.messages ?: emptyList()
        AlertDialog.Builder(context)
                .setTitle("选择消息内容")
                .setItems(items.toTypedArray()) { dialog, which -> sendRequest("alert", items[which]) }
                .show()
    }

    private fun closeRoom() {
        AlertDialog.Builder(context)
                .setTitle("确定要关闭当前直播间吗")
                .setPositiveButton("确定") { dialog, which -> sendRequestAlert("close") }
                .setNegativeButton("取消", null)
                .show()
    }

    /**
     * Shared second step for the cover, title, notify and close actions: the chosen option text is
     * sent as msg together with the action string.
     */
    private fun sendRequestAlert(action: String) {
        val items = room.config?.guard?.options ?: emptyList()
        AlertDialog.Builder(context)
                .setTitle("选择理由")
                .setItems(items.toTypedArray()) { dialog, which -> sendRequest(action, items[which]) }
                .show()
    }

    /**
     * The progress dialog is dismissed in doFinally, so it closes on both success and error.
     */
    private fun sendRequest(action: String, msg: String) {
        val dialog = ProgressDialogBuilder.build(context)
        dialog.show()
        ApiService.api
                .guardAction(room.id, mapOf(
                        "action" to action,
                        "msg" to msg
                ))
                .doFinally { dialog.dismiss() }
                .compose(RxSchedulers.ioMapMain())
                .subscribe({ room ->

                    this.room.cover = room.cover
                    // These writes change the same Room object held by this dialog, so reload then
                    // shows the server's values.
                    this.room.name = room.name
                    this.room.announcement = room.announcement
                    if (action == "enter") {
                        // has_enter is set locally, not taken from the response, and only for
                        // "enter"; later enter taps then return early.
                        this.room.config?.guard?.has_enter = true
                    }
                    reload()
                    dismissAnimated()
                }, {
                    // On failure the room and panel stay unchanged and the dialog stays open.
                    ToastUtil.showError(it.toString())
                })
    }
}
