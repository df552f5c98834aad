/*
 * Vertical, centred tile that shows a packet task's title above its description, with a 6dp gap
 * between them. Assigning task fills both texts. setSelected switches the text colours and
 * background between a highlighted look and a plain one.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

import org.jetbrains.anko.backgroundResource

class PacketTaskView @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {

    /**
     * Assigning null clears both texts. The setter runs only on assignment, so the texts stay
     * empty until a task is set.
     */
    var task: EnumPacketTask? = null
        set(value) {
            field = value
            tvTaskDesc.text = value?.desc
            tvTaskTitle.text = value?.title
        }

    val tvTaskTitle = TextView(context).apply { textSize = 14f }
    val tvTaskDesc = TextView(context).apply { textSize = 11f }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(tvTaskTitle, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(tvTaskDesc, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6.dp })
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // When selected, both lines use the same red. When not selected, the title is dark grey
        // and the description a lighter grey.
        tvTaskTitle.setTextColor(if (selected) 0xffff344c.toInt() else 0xff222222.toInt())
        tvTaskDesc.setTextColor(if (selected) 0xffff344c.toInt() else 0xff999999.toInt())
        backgroundResource = if (selected) R.mipmap.bg_redpacket_select else R.drawable.bg_white_4r
    }
}
