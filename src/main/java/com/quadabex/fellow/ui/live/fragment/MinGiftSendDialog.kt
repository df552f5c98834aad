/*
 * Shows a confirmation dialog with a check option that starts checked and can be toggled. Send
 * passes the current check state to the send callback and then closes the dialog, while cancel
 * only closes it. onCreate builds the view and its handlers, and show() then sizes the window to
 * 70% of the screen width.
 */
package com.quadabex.fellow.ui.live.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_min_gift_send.view.*

class MinGiftSendDialog(ctx: Context, val send: (Boolean) -> Unit) : Dialog(ctx, R.style.CommonDialogStyle) {
    val view: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.dialog_min_gift_send, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view.apply {
            background = 12.dp.btnBg(Color.WHITE)

            // The state starts true and lives only inside this onCreate, so the toggle and send
            // listeners share it; ic_check_s is the checked icon.
            var isChecked = true
            tvMinGiftCheck.setOnClickListener {
                isChecked = !isChecked
                tvMinGiftCheck.setCompoundDrawablesWithIntrinsicBounds(if (isChecked) R.mipmap.ic_check_s else R.mipmap.ic_check, 0, 0, 0)
            }
            btnMinGiftSend.setOnClickListener {
                send(isChecked)
                dismiss()
            }
            btnMinGiftCancel.setOnClickListener {
                dismiss()
            }
        }
        setContentView(view)
        // Back presses cannot close the dialog, so only the two buttons dismiss it.
        setCancelable(false)
    }

    override fun show() {
        // The window attributes are set after super.show(); on a 1080 px wide screen, for example,
        // the width becomes 756 px.
        super.show()

        window!!.let {
            val attr = WindowManager.LayoutParams()
            attr.copyFrom(window!!.attributes)
            attr.width = (context.screenWidth() * 0.7).toInt()
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = attr
        }
    }
}
