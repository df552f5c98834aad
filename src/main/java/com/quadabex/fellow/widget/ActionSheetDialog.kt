/*
 * Builds an iOS-style action sheet in code and shows it at the bottom of the screen. show stacks a
 * rounded card above a separate bold cancel button, all inside a padded vertical root. The card
 * holds an optional grey title and one blue row per item, with 1-pixel dividers between rows.
 * Tapping a row runs its click and then dismisses the dialog. The cancel button only dismisses.
 * The window is pinned bottom-left at the full display width.
 */
package com.quadabex.fellow.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

/**
 * IOS风格底部弹出ActionSheet Dialog
 */
object ActionSheetDialog {
    fun show(context: Context, items: ArrayList<SheetItem>, title: String = "") {
        val dialog = Dialog(context, R.style.BottomSheetDialogTransparent)

        val rootContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dp, 10.dp, 10.dp, 10.dp)
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = btnBg(10.dp, 0xFFFCFCFC.toInt())
        }
        // With an empty title, which is the default, no header row is added and the first item
        // sits at the top of the card.
        if (title.isNotEmpty()) {
            val titleView = TextView(context).apply {
                text = title
                setTextColor(0xff8f8e94.toInt())
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 40.dp
                )
                gravity = Gravity.CENTER
            }
            container.addView(titleView)
        }
        items.forEachIndexed { index, item ->
            val sheetItem = TextView(context).apply {
                // item.disable only changes the text colour to grey; the row keeps its click
                // listener.
                setTextColor(if (item.disable) 0xff999999.toInt() else 0xff007aff.toInt())
                gravity = Gravity.CENTER
                text = item.title
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 54.dp
                )
                // The item's action runs before dismiss is called.
                setOnClickListener {
                    item.click()
                    dialog.dismiss()
                }
            }
            container.addView(sheetItem)
            // Dividers go only between rows. For 3 items, indices 0 and 1 get a divider after them
            // and index 2 does not, giving 2 dividers.
            if (index != items.size - 1) {
                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    )
                    setBackgroundColor(0xffecebed.toInt())
                }
                container.addView(divider)
            }
        }
        rootContainer.addView(container)

        val cancelBtn = TextView(context).apply {
            text = "取消"
            setTypeface(Typeface.DEFAULT_BOLD);
            setTextColor(0xff007aff.toInt())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 54.dp)
                .apply {
                    topMargin = 10.dp
                }
            textSize = 18f
            background = btnBg(10.dp, 0xFFFFFFFF.toInt())
            setOnClickListener {
                dialog.dismiss()
            }
        }
        rootContainer.addView(cancelBtn)

        dialog.setContentView(rootContainer)
        dialog.window?.apply {
            // BOTTOM|LEFT with x and y of 0 and the display width makes the window span the screen
            // at the bottom. The root's 10dp padding provides the side and bottom margins.
            setGravity(Gravity.BOTTOM or Gravity.LEFT)
            attributes = attributes.apply {
                x = 0
                y = 0
                width = context.resources.displayMetrics.widthPixels
            }
        }
        dialog.show()
    }
}
