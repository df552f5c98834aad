/*
 * A centred dialog that shows a single privilege entry. The constructor inflates the layout once
 * and styles the close and confirm buttons. refresh then fills the image, title and description
 * from the first list item, and wires the confirm button either to open a router link or to only
 * dismiss. show sizes the window after super.show().
 */
package com.quadabex.fellow.ui.noble

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.commonBtnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.model.DataNoblePrivilege
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

open class GlobalDialog(context: Context) : Dialog(context, R.style.CommonDialogStyle) {


    init {
        val view = layoutInflater.inflate(R.layout.dialog_noble_privilege, null)
        view.background = 10.dp.btnBg(Color.WHITE)
        view.findViewById<ImageView>(com.quadabex.taowo.R.id.btnClose)
            .setOnClickListener { dismiss() }
        view.findViewById<TextView>(com.quadabex.taowo.R.id.btnOK).background = 20.dp.commonBtnBg()
        view.findViewById<TextView>(com.quadabex.taowo.R.id.tvDesc).minHeight = 50.dp
        setContentView(view)
    }

    fun refresh(data: DataNoblePrivilege) {
        // When the data carries a button, the confirm button takes its title and routes to its
        // link before dismissing. With no button, it gets a fixed label and only dismisses.
        data.button?.let {
            findViewById<TextView>(com.quadabex.taowo.R.id.btnOK).apply {
                text = it.title
                setOnClickListener{_ ->
                    Router.startUri(context, it.link)
                    dismiss()
                }
            }
        } ?: let {
            findViewById<TextView>(com.quadabex.taowo.R.id.btnOK).apply {
                text = "我知道了"
                setOnClickListener{_ -> dismiss()}
            }
        }
        // Only the first entry of the list is shown, so the list must hold at least one item or
        // this index throws.
        data.list[0].let {
            GlideUtil.loadImage(context, findViewById(com.quadabex.taowo.R.id.img), it.cover)
            findViewById<TextView>(com.quadabex.taowo.R.id.tvTitle).text = it.title
            findViewById<TextView>(com.quadabex.taowo.R.id.tvDesc).apply {
                text = it.msg
                // An align of 0 left-aligns the description text, and any other value centres it.
                gravity = when(data.align) {
                    0 -> Gravity.START
                    else -> Gravity.CENTER_HORIZONTAL
                }
            }
        }
    }

    override fun show() {
        super.show()
        window?.let {
            it.setGravity(Gravity.CENTER)
            // The dialog takes 75% of the screen width, so a 1080px-wide screen gives an
            // 810px-wide dialog. The height is left as set by the style.
            it.attributes = it.attributes.apply {
                width = (0.75 * it.context.screenWidth()).toInt()
            }
        }
    }
}
