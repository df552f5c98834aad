/*
 * A wheel cell that inflates its own layout when built, fills it from whatever Gift is assigned,
 * and shows selection through the background image's selected state.
 */
package com.quadabex.sm.ui.stream.lucky

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_lucky_wheel_item.view.*

class LuckyWheelItemView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_lucky_wheel_item, this)
    }

    var gift: Gift? = null
        set(value) {
            field = value
            // Assigning null stores null but leaves the last gift's texts and image on screen.
            if (value != null) {
                txtType.text = value.type
                txtType.invisibleIf(value.type.isNullOrEmpty())
                txtGiftName.text = value.name
                // For example, gold 50 shows "50钻".
                txtGiftCoins.text = "${value.gold}钻"
                GlideUtil.loadImage(context, imgGift, value.icon)
            }
        }


    var itemSelected = false
        set(value) {
            // Only a real change reaches imgBg, so assigning the same value again does nothing.
            if (field != value) {
                field = value
                imgBg.isSelected = value
            }
        }
}
