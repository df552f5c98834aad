/*
 * Shows a row of HTML-formatted tab buttons built from titles and highlights the one at
 * selectedIndex. It stays hidden until at least two titles are set. A tap updates the selection
 * and reports the index through onChangeSelect. setCurrentIndex changes the selection from code
 * without reporting it.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import androidx.core.view.children

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.taowo.R

class ChatRoomTabView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var titles: List<String> = listOf()
        set(value) {
            field = value
            reload()
        }
    var selectedIndex: Int = 0
    var onChangeSelect: ((index: Int) -> Unit)? = null

    init {
        setBackgroundResource(R.drawable.bg_queue_tab)
        gone()
    }

    /**
     * Assigning selectedIndex directly does not restyle the tabs, but this method does.
     */
    fun setCurrentIndex(index: Int) {
        selectedIndex = index
        reloadSelect()
    }

    private fun reload() {
        removeAllViews()
        if (titles.count() <= 1) {
            gone()
            return
        }

        visible()
        // Two tabs get 120 dp each, and three or more get 100 dp each.
        val buttonWidth = (if (titles.count() == 2) { 120 } else { 100 }).dp
        titles.forEachIndexed { index, title ->
            addView(
                HtmlTextView(context).apply {
                    setHtml(title)
                    setBackgroundResource(R.drawable.selector_queue_tab_item)
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    layoutParams = LayoutParams(
                        buttonWidth,
                        30.dp
                    )
                    onClick {
                        selectedIndex = index
                        reloadSelect()
                        onChangeSelect?.invoke(index)
                    }
                }
            )
        }

        requestLayout()
        reloadSelect()
    }

    private fun reloadSelect() {
        // With no tabs built, the index is left as it is.
        if (childCount == 0) {
            return
        }
        // The index is clamped into range: 5 with three tabs becomes 2, and -1 becomes 0.
        selectedIndex = selectedIndex.coerceAtLeast(0).coerceAtMost(childCount - 1)

        children.forEach {
            it.isSelected = false
            // Unselected tabs are dimmed to 20% opacity.
            it.alpha = 0.2f
        }
        getChildAt(selectedIndex)?.apply {
            isSelected = true
            alpha = 1f
        }
    }
}
