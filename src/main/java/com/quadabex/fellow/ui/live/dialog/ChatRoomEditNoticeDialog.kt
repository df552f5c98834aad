/*
 * Edits a live room's announcement in a panel almost as tall as the screen. The text box starts
 * with the room's current announcement, and a counter measures its length against a 500-character
 * limit as the user types. Done submits the text through ApiService.editAnnouncement behind a
 * progress dialog. On success, the returned messages go to LiveCenter and the dialog closes.
 * Errors are shown as a toast, and the dialog stays open.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenHeight
import com.quadabex.fellow.ext.showKeyboard
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_room_notice.view.*
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ChatRoomEditNoticeDialog : ChatRoomBaseViewDialog() {

    companion object {
        /**
         * Use this factory to build the dialog, because initViews reads the lateinit room. A
         * dialog built without room set would fail at the first access.
         */
        fun newInstance(room: Room) = ChatRoomEditNoticeDialog().apply {
            this.room = room
        }
    }

    private lateinit var room: Room
    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.dialog_live_room_notice, null).apply {
            findViewById<EditText>(R.id.txtView).setText(room.announcement)
            // Puts the cursor after the prefilled announcement so typing continues at the end.
            findViewById<EditText>(R.id.txtView).setSelection(room.announcement.length)
            findViewById<Button>(R.id.btnDone).onClick {
                updateNotice()
            }
            findViewById<ImageView>(R.id.btnBack).onClick {
                dismissAnimated()
            }
        }
        // Runs once before the listener is added, so the counter already reflects the prefilled
        // text. It needs contentView to be assigned first.
        updateTextCount()
        contentView.txtView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                updateTextCount()
            }

        })

        container.addView(
            contentView, RelativeLayout.LayoutParams(wrapContent, context.screenHeight() - 70.dp).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            })
        // The keyboard is requested 400 ms after the panel is added, not while it is being set up.
        contentView.postDelayed({
            contentView.txtView.showKeyboard()
        }, 400)
    }

    private fun updateTextCount() {
        val len = contentView.findViewById<EditText>(R.id.txtView).text.toString().length
        // The counter never blocks input. For example, 512 characters displays "512/500" in red.
        contentView.txtCount.text = "${len}/${500}"
        contentView.txtCount.textColor = if (len > 500) Color.RED else Color.WHITE
    }

    override fun onDismiss() {
        super.onDismiss()
        contentView.txtView.hideKeyboard()
    }

    private fun updateNotice() {
        val len = contentView.findViewById<EditText>(R.id.txtView).text.toString().length
        // The limit is enforced here because the counter only changes color and does not stop
        // typing past 500.
        if (len > 500) {
            ToastUtil.showError("公告不能大于500字")
            return
        }
        val dialog = ProgressDialogBuilder.build(decorView.context)
        dialog.show()
        ApiService.api.editAnnouncement(
            room.id, mapOf(
                "text" to contentView.findViewById<EditText>(R.id.txtView).text.toString()
            )
        )
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // doFinally closes the progress dialog on both success and error.
                    dialog.dismiss()
                }
                .subscribe({
                    // The response list is passed to LiveCenter so the room receives the resulting
                    // messages before this panel closes.
                    LiveCenter.onNewMessageList(it.list)
                    dismissAnimated()
                }, {
                    // On failure, the throwable's text is shown and the edit is kept, so the user
                    // can try again.
                    showToast(it.toString())
                })
    }
}
