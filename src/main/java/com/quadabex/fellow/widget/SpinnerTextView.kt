/*
 * Shows the current choice from a list of strings in a centered TextView with a down arrow, and
 * opens a modal ListPopupWindow listing dataList when tapped. Setting dataList resets
 * selectedIndex to 0, and the selectedIndex setter writes the matching string into textView. The
 * popup is built once and then refreshed from the current dataList on each tap. A picked row
 * dismisses the popup and reports its index through onSpinnerSelect, but it does not change
 * selectedIndex; the caller does that through selectCurrent.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.textColorResource

class SpinnerTextView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    private val dropdownSpace = View(context)
    private var popup: ListPopupWindow? = null

    /**
     * Replacing the list resets the selection to 0, so a non-empty list shows its first entry at
     * once, while an empty list leaves the old text in place.
     */
    var dataList: List<String> = emptyList()
        set(value) {
            field = value
            selectedIndex = 0
        }

    /**
     * The text changes only when the index is inside the list: with two entries, index 5 is stored
     * but the shown text stays as it was.
     */
    var selectedIndex: Int = 0
        set(value) {
            field = value
            if (dataList.count() > selectedIndex) {
                textView.text = dataList[selectedIndex]
            }
        }

    /**
     * Changing the width rebuilds the spacer's 1-pixel-high layout params with the same rules as
     * init. The popup reads its content width only when it is first built, while the horizontal
     * offset uses the new value on every show.
     */
    var dropDownWidth: Int = 100.dp
        set(value) {
            field = value
            val p = LayoutParams(dropDownWidth, 1)
            p.addRule(CENTER_IN_PARENT)
            p.addRule(ALIGN_PARENT_BOTTOM)
            dropdownSpace.layoutParams = p
        }

    var textView = TextView(context)

    init {
        val p = LayoutParams(dropDownWidth, 1)
        p.addRule(CENTER_IN_PARENT)
        p.addRule(ALIGN_PARENT_BOTTOM)
        dropdownSpace.layoutParams = p
        dropdownSpace.id = com.quadabex.taowo.R.id.viewID
        addView(dropdownSpace)

        val p1 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        p1.addRule(CENTER_IN_PARENT)
        textView.layoutParams = p1
        textView.setPadding(15.dp, 0, 15.dp, 0)
        textView.backgroundColorResource = R.color.white
        textView.text = "Spinner"
        textView.compoundDrawablePadding = 5.dp
        textView.textColorResource = R.color.selector_main_text
        textView.textSize = 14f
        textView.gravity = Gravity.CENTER
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            R.mipmap.filter_down,
            0
        )

        textView.id = com.quadabex.taowo.R.id.txt
        addView(textView)

        onClick {
            showDialog()
        }
    }

    fun selectCurrent(index: Int) {
        selectedIndex = index
    }

    var onSpinnerSelect: ((Int) -> Unit)? = null

    private fun showDialog() {
        // The popup is built only on the first tap; height and adapter follow the current
        // dataList on every show.
        if (popup == null) {
            val p = ListPopupWindow(context, null)
            p.setContentWidth(dropDownWidth)
            p.setOnItemClickListener { _, _, i, _ ->
                popup?.dismiss()
                onSpinnerSelect?.invoke(i)
            }
            p.isModal = true
            p.setAnchorView(textView)
            popup = p
        }
        // The height is 44.dp per row, so three entries give 44.dp × 3.
        popup?.height = 44.dp * dataList.count()
        popup?.setAdapter(
            ArrayAdapter(
                context,
                R.layout.item_spinner,
                com.quadabex.taowo.R.id.txt,
                dataList
            )
        )
        // Shifts the popup left by half the width difference so it is centered under textView: a
        // 300px popup over a 200px text gives an offset of -50.
        popup?.horizontalOffset = -(dropDownWidth - textView.width) / 2
        popup?.show()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

    }
}
