/*
 * Shows a centred confirmation dialog inflated from dialog_common, three quarters of the screen
 * wide. show styles the white rounded card, an outlined left button and a filled right button. It
 * then fills in the optional image, title, description and button texts, hiding each part whose
 * input is empty. Either button runs its callback first and then dismisses; only the right
 * callback is required. cancelable decides whether the dialog can be cancelled, for example with
 * back, without either callback running.
 */
package com.quadabex.fellow.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.taowo.R

object CommonDialog {
    fun show(
            context: Context,
            title: String? = null,
            content: String? = null,
            txtLeft: String = "取消",
            txtRight: String = "确定",
            cancelable: Boolean = true,
            imgId: Int = 0,
            leftClick: (() -> Unit)? = null,
            rightClick: () -> Unit
    ) {
        val dialog = Dialog(context, R.style.CommonDialogStyle)
        dialog.setCancelable(cancelable)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
        view.background = btnBg(10.dp, Color.WHITE)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        // The outline has a 1-pixel stroke and a 20dp corner radius, which matches the filled
        // right button.
        GradientDrawable().apply {
            cornerRadius = 20f.dp
            setStroke(1, 0xFF2395FE.toInt())
        }.let {
            btnCancel.background = it
        }
        view.findViewById<TextView>(R.id.btnOK)
            .background = btnBg(20.dp, 0xFF2395FE.toInt())

        // When imgId is 0, the default, the image view keeps whatever visibility the layout gives
        // it.
        if (imgId > 0) {
            view.findViewById<ImageView>(R.id.img).visible()
            view.findViewById<ImageView>(R.id.img).setImageResource(imgId)
        }
        view.findViewById<TextView>(R.id.tvTitle).apply {
            text = title
            // A null or empty title hides the title view.
            goneIf(title.isNullOrEmpty())
        }
        view.findViewById<TextView>(R.id.tvDesc).apply {
            goneIf(content.isNullOrEmpty())
            text = content
        }
        view.findViewById<TextView>(R.id.btnCancel).apply {
            // An empty txtLeft hides the left button and leaves a single-button dialog, so
            // leftClick can never run.
            goneIf(txtLeft.isEmpty())
            text = txtLeft
            setOnClickListener {
                leftClick?.invoke()
                dialog.dismiss()
            }

        }
        view.findViewById<TextView>(R.id.btnOK).apply {
            text = txtRight
            setOnClickListener {
                rightClick.invoke()
                dialog.dismiss()
            }
        }
        dialog.setContentView(view)
        dialog.window?.apply {
            setGravity(Gravity.CENTER)

            attributes = attributes.apply {
                // On a 1080 px wide screen this gives 810 px.
                width = (context.screenWidth() * 0.75).toInt()
            }
        }
        dialog.show()
    }
}
