/*
 * Shows a bottom-aligned share card for a gift, with its icon, name and gold amount. Top overlay
 * icons are placed in a row, and an optional bottom overlay icon is sized and aligned from the
 * gift's overlay fields. The back button only dismisses the dialog. The share button passes the
 * share call to dismissAnimated as a callback, with the gift as the share instance.
 */
package com.quadabex.fellow.ui.wealth.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_share_wall_gift.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class GiftWallShareDialog : BasePresentDialog() {

    lateinit var gift: Gift

    override fun initViews() {
        super.initViews()

        // The !! throws unless the dialog was created through newInstance.
        gift = requireArguments().getParcelable<Gift>("gift")!!

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_share_wall_gift, null)

        view.btnBack.onClick { dismissAnimated() }
        GlideUtil.loadImage(view.context, view.imgGift, gift.icon)
        view.tvGift.text = gift.name
        view.tvGold.text = "${gift.gold} 钻"

        // The top icon row is hidden when tops is null or empty.
        view.topIcons.goneIf(gift.overlay?.tops.isNullOrEmpty())
        gift.overlay?.tops?.takeIf { it.isNotEmpty() }?.let {
            // Any existing children are cleared first, so only the icons built here remain.
            view.topIcons.removeAllViews()
            it.forEach { lay ->
                val imgIcon = ImageView(view.context)
                imgIcon.layoutParams = LinearLayout.LayoutParams((lay.size.getOrNull(0) ?: 0).dp, (lay.size.getOrNull(1)
                        ?: 0).dp).also {
                    it.marginStart = lay.margin.dp
                }
                GlideUtil.loadImage(view.context, imgIcon, lay.icon)
                view.topIcons.addView(imgIcon)
            }
            // The row always aligns to the end; top_align is not used here.
            view.topIcons.gravity = Gravity.END
        }
        view.iconBottom.goneIf(gift.overlay?.bottom.isNullOrEmpty())
        // The bottom icon is loaded and sized only if the previous line left it visible.
        if (view.iconBottom.isVisible) {
            GlideUtil.loadImage(view.context, view.iconBottom, gift.overlay?.bottom)
            val size = gift.overlay?.bottom_size ?: listOf()
            // A missing size entry becomes 0 dp. bottom_align 1 centers the icon horizontally and
            // 2 aligns it to the end; anything else aligns it to the start. It is always pinned to
            // the parent bottom.
            view.iconBottom.layoutParams = RelativeLayout.LayoutParams((size.getOrNull(0) ?: 0).dp, (size.getOrNull(1)
                    ?: 0).dp).also {
                when (gift.overlay?.bottom_align) {
                    1 -> it.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    2 -> it.addRule(RelativeLayout.ALIGN_PARENT_END)
                    else -> it.addRule(RelativeLayout.ALIGN_PARENT_START)
                }
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }

        view.btnActive.onClick {
            // The share runs inside the lambda given to dismissAnimated, not right after the tap.
            dismissAnimated {
                UMShare.shareWeb(
                        requireActivity(),
                        UMWeb("").also {
                            it.title = ""
                            it.description = ""
                        },
                        shareInstance = gift
                )
            }
        }

        container.addView(view, RelativeLayout.LayoutParams(matchParent, wrapContent).also {
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    companion object {
        fun newInstance(gift: Gift): GiftWallShareDialog {
            return GiftWallShareDialog().also {
                it.arguments = Bundle().also { args ->
                    args.putParcelable("gift", gift)
                }
            }
        }
    }
}
