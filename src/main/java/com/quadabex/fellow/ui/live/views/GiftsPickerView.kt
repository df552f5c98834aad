/*
 * Shows two gift lists, a common tab and a package tab, switched by two buttons, and forwards each
 * non-null pick to onSelectGift as a SendGiftParams. Picking in one list clears the other list's
 * selectedGift, so at most one gift stays selected across both tabs. Package picks pass an extra
 * true argument. Neither list preselects a gift, and the common tab is shown first.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.Gift
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_pick_gifts.view.*

class GiftsPickerView(context: Context, attrs: AttributeSet?=null):FrameLayout(context, attrs){

    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_pick_gifts, this)
        btnCommon.setOnClickListener { selectTab(0) }
        btnPackage.setOnClickListener { selectTab(1) }
        viewGifts.selectDefaultGift = false
        viewGiftsPackage.selectDefaultGift = false
        viewGiftsPackage.packageEntry = GiftsViewRequestEntry(null, null, null)

        // selecting a gift in one tab clears the selection in the other
        viewGifts.onSelectGiftChange = { gift ->
            gift?.also {
                onSelectGift?.invoke(SendGiftParams(it, 1))
                viewGiftsPackage.selectedGift = null
            }
        }
        viewGiftsPackage.onSelectGiftChange = { gift ->
            gift?.also {
                onSelectGift?.invoke(SendGiftParams(it, 1, true))
                viewGifts.selectedGift = null
            }
        }

        // Runs after both listeners are wired, so the view opens on the common tab.
        selectTab(0)
    }

    // Stays null until a caller sets it, so picks made before then are dropped; a list reporting
    // null is never forwarded.
    var onSelectGift: ((SendGiftParams)->Unit)? = null


    // 0 shows the common list and 1 shows the package list; any other value hides both lists and
    // selects neither button.
    private fun selectTab(type: Int){
        btnCommon.isSelected = type == 0
        btnPackage.isSelected = type == 1
        viewGifts.goneIf(type != 0)
        viewGiftsPackage.goneIf(type != 1)
    }
}
