/*
 * Shows a user's gift count and a row of gift icons, opening the gift wall on click. Setting user
 * fills gifts with its count and list, and setting gifts rebuilds the title and icons. A zero
 * count collapses the view to 0×0, and the row is cut to as many icons as fit the screen width.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.wealth.GiftWallActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_user_gifts.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 礼物墙
 */
class UserGiftsView(context: Context) : LinearLayout(context) {
    var gifts: Pair<Int, List<Gift>?>? = null
        set(value) {
            field = value
            // Visibility follows the count, not the list, so a positive count with a null list
            // shows the title and no icons.
            val count = value?.first ?: 0
            layoutParams = if (count == 0) {
                LinearLayout.LayoutParams(0, 0)
            } else {
                LinearLayout.LayoutParams(matchParent, wrapContent)
            }
            txtTitle.text = "礼物墙（$count）"
            viewGifts.removeAllViews()
            // In pixels with integer division, e.g. a 360dp-wide screen gives (360 − 30) / 55 = 6
            // icons.
            val maxCount = (context.screenWidth() - 30.dp) / 55.dp
            // Lists longer than maxCount are cut to their first maxCount items; shorter lists are
            // shown whole and a null list adds nothing.
            for (gift in value?.second?.takeIf { it.size > maxCount }?.subList(0, maxCount)
                    ?: value?.second ?: emptyList()) {
                val imageView = ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(44.dp, 44.dp).apply { marginEnd = 10.dp }
                }
                GlideUtil.loadImage(context, imageView, gift.icon)
                viewGifts.addView(imageView)
            }
        }


    var user: User? = null
        set(value) {
            field = value
            // A null user leaves gifts as they were, and a missing gift_count counts as zero.
            value?.let { gifts = (it.gift_count ?: 0) to it.gifts }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_user_gifts, this)
        // Starts collapsed until gifts is set with a nonzero count.
        layoutParams = LinearLayout.LayoutParams(0, 0)
        onClick {
            user?.let { GiftWallActivity.start(context, it) }
        }
    }
}
