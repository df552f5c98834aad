/*
 * Shows a small rank badge picked from a list of badge strings. The badges setter looks for items
 * prefixed top1_, top2_ or top3_. It shows the text after the prefix on the matching background,
 * and hides the view when none is found. init only sets the default look, which a match then
 * overrides.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.taowo.R
import org.jetbrains.anko.setTextColorResource

class TopBadgeView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var badges: List<String>? = null
        // nullable value, if return null, it means that no top badge should show.
        set(value) {
            field = value
            // The fold keeps the last matching item. For [top2_A, vip, top1_B] it yields B with
            // bg_room_top_1, and a null list or no match gives null, which hides the view below.
            val result = value?.fold(null as Pair<String, Int>?) { acc, item ->
                when {
                    item.startsWith("top1_") -> item.replace("top1_", "") to R.drawable.bg_room_top_1
                    item.startsWith("top2_") -> item.replace("top2_", "") to R.drawable.bg_room_top_2
                    item.startsWith("top3_") -> item.replace("top3_", "") to R.drawable.bg_room_top_3
                    else -> acc
                }
            }
            this.goneIf(result == null)
            result?.let {
                setBackgroundResource(it.second)
                setText(it.first)
            }
        }

    init {
        // default
        this.setBackgroundResource(R.drawable.bg_room_top_1)
        this.text = "月榜1"
        this.textSize = 9f
        this.gravity = Gravity.CENTER
        this.setTextColorResource(R.color.white)
        this.setPadding(5.dp,0,5.dp,0)
        this.includeFontPadding = false
    }
}
