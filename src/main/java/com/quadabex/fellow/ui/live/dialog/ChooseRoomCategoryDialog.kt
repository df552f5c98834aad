/*
 * Bottom sheet that lists room categories as buttons and reports the tapped one through
 * onChooseCategory. Categories with pair set go into viewPairs and the rest into the viewGrids
 * grid. The txtOthers label shows only when both groups have entries. The list and selected id are
 * private and are set through newInstance, which must happen before initViews builds the buttons.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.RoomCategory
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_choose_room_category.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class ChooseRoomCategoryDialog : BasePresentViewDialog() {

    companion object {

        /**
         * A null selectedId is stored as an empty string.
         */
        fun newInstance(category: List<RoomCategory>, selectedId: String?): ChooseRoomCategoryDialog {
            val dialog = ChooseRoomCategoryDialog()
            dialog.category = category
            dialog.selectedId = selectedId ?: ""
            return dialog
        }
    }

    /**
     * Invoked with the tapped category just before the dialog dismisses. If it is null, a tap only
     * dismisses.
     */
    var onChooseCategory: ((RoomCategory) -> Unit)? = null

    private var category: List<RoomCategory> = listOf()
    private var selectedId: String = ""

    override fun initViews(context: Context) {
        super.initViews(context)
        val pairCategory = category.filter { it.pair }
        val otherCategory = category.filterNot { it.pair }
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_room_category, null)
        view.btnClose.onClick { dismissAnimated() }

        // Hidden unless both groups exist. For example, 2 pair and 4 other categories show the
        // label, while 0 pair and 4 other hide it.
        view.txtOthers.goneIf(!(pairCategory.isNotEmpty() && otherCategory.isNotEmpty()))
        view.viewPairs.goneIf(pairCategory.isEmpty())

        (category).forEach { cate ->
            val tv = Button(context)
            // Buttons are 44dp tall. Pair buttons get a 10dp bottom margin to space out the
            // viewPairs list, and grid buttons get none.
            tv.layoutParams = LinearLayout.LayoutParams(matchParent, 44.dp).apply {
                setMargins(0, 0, 0, if (cate.pair) 10.dp else 0.dp)
            }
            tv.backgroundResource = R.drawable.selector_btn_category
            // Clearing the stateListAnimator removes the platform's default press elevation
            // animation from the button.
            tv.stateListAnimator = null
            tv.text = cate.name
            // Matches by id, so at most the categories sharing selectedId are shown selected.
            tv.isSelected = selectedId == cate.id
            // The selected button uses the white text selector; all others use the main text
            // selector.
            tv.textColorResource = if (tv.isSelected) R.color.selector_white_text else R.color.selector_main_text
            tv.onClick {
                onChooseCategory?.invoke(cate)
                dismissAnimated()
            }
            if (cate.pair) {
                view.viewPairs.addView(tv)
            } else {
                view.viewGrids.addView(tv)
            }
        }
        // The grid is set to 5dp column spacing, 44dp rows (matching the button height) and three
        // preferred columns.
        view.viewGrids.columnSpacing = 5.dp
        view.viewGrids.gridHeight = 44.dp
        view.viewGrids.preferColumnCount = 3

        // The sheet is anchored to the bottom of the container and is as tall as its content.
        container.addView(view, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }
}
