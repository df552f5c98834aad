/*
 * Shows one packet's review status, message and gift icons in a dialog pinned to the bottom of the
 * screen, and lets the user edit the message, resubmit it for review or send the packet to the
 * current room. newInstance puts the packet and item id into the arguments, and initViews reads
 * them back, looks up the room id from a hosting ChatRoomActivity, inflates the layout and wires
 * the buttons. Editing only changes the text on screen. submitAction posts that text and redraws
 * the status from the reply, while sendAction posts a send action with the room id and closes the
 * dialog on success. Every handler reads contentView, so initViews must run before any of them.
 */
package com.quadabex.fellow.ui.packet

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.streamError
import com.quadabex.fellow.model.DataGlobalPacket
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import org.jetbrains.anko.setTextColorResource

class GlobalPacketDialog : BasePresentDialog() {

    companion object {
        /**
         * The keys "packet" and "item_id" written here must match the keys initViews reads back.
         */
        fun newInstance(packet: DataGlobalPacket, itemId: String): GlobalPacketDialog {
            return GlobalPacketDialog().apply {
                arguments = Bundle().also {
                    it.putParcelable("packet", packet)
                    it.putString("item_id", itemId)
                }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogWithNavigation
    }

    lateinit var packet: DataGlobalPacket
    var roomId: String = ""
    var itemId: String = ""

    override fun initViews() {
        super.initViews()
        // A dialog created without a "packet" argument, that is not through newInstance, throws
        // here because of the !!.
        packet = arguments?.getParcelable("packet")!!
        itemId = arguments?.getString("item_id") ?: ""

        (context as? ChatRoomActivity)?.let {
            // roomId stays empty when the host is not a ChatRoomActivity or has no current room,
            // and sendAction then posts that empty room_id.
            roomId = it.currentFragment?.room?.id ?: ""
        }

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_global_packet, null)
        contentView.findViewById<TextView>(R.id.txtReviewStatus).text = packet.status_txt
        // Status 1 or 3 is drawn in the error colour and every other value in the main colour;
        // submitAction repeats this rule, so change both places together.
        contentView.findViewById<TextView>(R.id.txtReviewStatus).setTextColorResource(
            if (packet.status == 1 || packet.status == 3) R.color.errorText else R.color.mainColor)
        contentView.findViewById<TextView>(R.id.editMessage).text = packet.msg
        contentView.findViewById<LinearLayout>(R.id.viewMessage).onClick {
            editMessageAction()
        }
        contentView.findViewById<TextView>(R.id.btnSend).onClick {
            sendAction()
        }

        contentView.findViewById<TextView>(R.id.btnSubmit).onClick {
            submitAction()
        }

        // A null gift_list adds no cells. Each gift gets a 36dp cell, and every cell after the
        // first has a 12dp start margin, so three gifts take 36+48+48 = 132dp.
        packet.gift_list?.forEachIndexed { index, data ->
            val relativeLayout = RelativeLayout(contentView.context)
            val params = LinearLayout.LayoutParams(36.dp, 36.dp)
            params.marginStart = if (index == 0) 0 else 12.dp
            relativeLayout.layoutParams = params

            val imageView = ImageView(contentView.context)
            val imageParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.layoutParams = imageParam
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            GlideUtil.loadImage(imageView.context, imageView, data.icon, "mthumb")
            relativeLayout.addView(imageView)

            val countTextView = TextView(contentView.context)
            val countParams =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 12.dp)
            // These two rules pin the count badge to the bottom end corner of the icon, drawn over
            // it because it is added after the image.
            countParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            countParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            countTextView.layoutParams = countParams
            countTextView.setBackgroundResource(R.drawable.bg_gift_package_count)
            countTextView.textSize = 8f
            countTextView.setTextColor(Color.WHITE)
            countTextView.text = data.count.toString()
            countTextView.minWidth = 12.dp
            countTextView.gravity = Gravity.CENTER
            relativeLayout.addView(countTextView)

            contentView.findViewById<LinearLayout>(R.id.viewGifts).addView(relativeLayout)
        }

        container.addView(contentView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    /**
     * Only the on-screen message changes here; nothing reaches the server until submitAction reads
     * editMessage.
     */
    private fun editMessageAction() {
        val input = EditText(context)
        // to remove the underline
        input.background = null
        input.setPadding(25.dp, 10.dp, 25.dp, 0)
        input.setTextColor(Color.BLACK)
        input.textSize = 16f
        input.hint = ""
        input.setText(contentView.findViewById<TextView>(R.id.editMessage).text.toString())
        input.inputType = InputType.TYPE_CLASS_TEXT
        // The keyboard is requested 100 ms after this call, by which time the dialog built below
        // has been shown.
        input.postDelayed({
            // 弹出键盘
            KeyboardUtil.showKeyboard(input)
        }, 100)
        //弹出对话框，让用户输入口令
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("输入口令")
            .setView(input)
            .setPositiveButton("确定") { _: DialogInterface, _: Int ->
                contentView.findViewById<TextView>(R.id.editMessage).text = input.text.toString()
            }
            .setNegativeButton("取消", null)
            .create()
        dialog.show()
    }

    private fun sendAction() {
        // The error callback is empty, so after a failure the dialog stays open with nothing
        // changed; on success it shows the server's message and dismisses.
        ApiService.api.editGlobalPacket(itemId, mapOf("action" to "send", "room_id" to roomId))
            .compose(RxSchedulers.ioMapMain())
            .showHUD(requireContext())
            .streamError()
            .subscribe({
                ToastUtil.showInfo(it.success_msg)
                dismissAnimated()
            }, {
            })
    }

    private fun submitAction() {
        // Sends the current on-screen text, whether or not it was edited, and on success redraws
        // the status label from the reply while the dialog stays open.
        ApiService.api.editGlobalPacket(itemId, mapOf("msg" to contentView.findViewById<TextView>(R.id.editMessage).text.toString()))
            .compose(RxSchedulers.ioMapMain())
            .showHUD(requireContext())
            .streamError()
            .subscribe({
                contentView.findViewById<TextView>(R.id.txtReviewStatus).text = it.status_txt
                contentView.findViewById<TextView>(R.id.txtReviewStatus).setTextColorResource(
                    if (it.status == 1 || it.status == 3) R.color.errorText else R.color.mainColor)
                ToastUtil.showInfo(it.success_msg)
            }, {
            })
    }

    /**
     * This is assigned only in initViews, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentView: View
}
