/*
 * Builds a bottom-anchored detail panel for one gift by inflating the layout, loading the gift
 * icon and info text, then placing optional overlay images from the gift's overlay data. Top
 * overlay icons are added as a row of image views, and one bottom overlay icon is sized and
 * aligned inside its relative parent. When gold is true, the layout's default background, text
 * colors, button background and effect image are replaced. All of this runs in initViews after
 * super.initViews, and the view is added to container last.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_gift_wall_gift_detail.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import kotlin.math.min

class ChatRoomGiftWallGiftDetailDialog(val gift: DataActiveGift, val gold: Boolean) :
    ChatRoomBaseViewDialog() {
    private lateinit var contentView: View
    val colorGold = Color.parseColor("#F5C688")
    override fun initViews(context: Context) {
        super.initViews(context)
        this.contentView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_live_gift_wall_gift_detail, null)
        contentView.btnDismissGiftInfo.onClick {
            dismissAnimated()
        }
        GlideUtil.loadImage(context, contentView.imgGiftInactive, gift.gift.icon)
        contentView.txtGiftInfo.text = gift.info
        val g = gift.gift
        // The row is hidden exactly when tops is null or empty, the same case the block below
        // skips.
        contentView.topIcons.goneIf(g.overlay?.tops.isNullOrEmpty())

        g.overlay?.tops?.takeIf { it.isNotEmpty() }?.let { tops ->
            contentView.topIcons.removeAllViews()
            tops.forEach { obj ->
                contentView.topIcons.addView(ImageView(context).apply {
                    // Sizes are read by index with 0 as the fallback, so a size of [24] gives a
                    // 24dp wide, 0-high icon and an empty list gives 0 by 0.
                    layoutParams = LinearLayout.LayoutParams(
                        (obj.size.getOrNull(0) ?: 0).dp,
                        (obj.size.getOrNull(1) ?: 0).dp
                    ).apply {
                        marginStart = obj.margin.dp
                    }
                    GlideUtil.loadImage(context, this, obj.icon)
                })
            }
            contentView.topIcons.gravity = Gravity.END
        }
        contentView.iconBottom.goneIf(g.overlay?.bottom.isNullOrEmpty())
        // This checks visibility instead of rechecking bottom, so it follows what goneIf just set.
        if (contentView.iconBottom.isVisible) {
            GlideUtil.loadImage(context, contentView.iconBottom, g.overlay?.bottom)
            val bs = g.overlay?.bottom_size.orEmpty()
            // These params replace the ones from the layout, so only the rules added here apply.
            contentView.iconBottom.layoutParams =
                RelativeLayout.LayoutParams((bs.getOrNull(0) ?: 0).dp, (bs.getOrNull(1) ?: 0).dp)
                    .apply {
                        // A value of 2 aligns to the end, 1 centers, and any other value, null
                        // included, aligns to the start; every case is also pinned to the bottom.
                        when (g.overlay?.bottom_align) {
                            2 -> addRule(RelativeLayout.ALIGN_PARENT_END)
                            1 -> addRule(RelativeLayout.CENTER_HORIZONTAL)
                            else -> addRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
        }
        if (gold) {
            contentView.viewBg.backgroundColor = Color.parseColor("#E6202020")
            contentView.txtGiftInfo.textColor = colorGold
            contentView.btnDismissGiftInfo.textColor = colorGold
            contentView.btnDismissGiftInfo.background = 22.dp.btnBg(0xFF623A18.toInt())
            contentView.imgGiftEffect.imageResource = R.mipmap.gift_big_bg_gold
        }
        // The height is the smaller of 550dp and 80% of contentHeight: with contentHeight at
        // 1000px and 550dp at 3x density (1650px), the panel gets 800px.
        container.addView(contentView,
            RelativeLayout.LayoutParams(
                matchParent,
                min(550.dp, (contentHeight * 0.8).toInt())
            )
                .apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                })
    }
}
