/*
 * Shows a live-room gift wall panel for one user, built from a single DataLiveGiftWall passed in
 * at construction. initViews inflates the layout, wires the back, rule, rank, custom and section
 * taps, adds the panel at the bottom of the base dialog's container, then calls reload once to
 * fill it. reload restyles the panel when the wall is gold, writes the rank, custom-mark and
 * lit-count texts, and fills the lit and unlit gift rows with items from getGiftItem.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.DataLiveGiftWall
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.wealth.NobleRuleActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_live_gift_wall.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class ChatRoomGiftWallDialog(val user: User, val giftWall: DataLiveGiftWall) : ChatRoomBaseViewDialog() {
    /**
     * Set only in initViews; reload and every click handler read it, so reload must not run before
     * initViews has inflated the layout.
     */
    private lateinit var  contentView:View
    override fun initViews(context: Context) {
        super.initViews(context)
        // Inflated without a parent, so it has no layout params until the addView call below
        // supplies them.
        contentView=LayoutInflater.from(context).inflate(R.layout.dialog_live_gift_wall, null)
        contentView.btnBack.onClick { dismissAnimated() }
        contentView.btnQes.onClick { NobleRuleActivity.start(context, "active_gift") }
        contentView.txtGiftWallRank.onClick { showTops() }
        GlideUtil.loadAvatar(context, contentView.imgUserAvatar, user.avatar, user.gender, "mthumb")
        contentView.txtUserNickname.text = user.remark()
        contentView.viewCustom.onClick { showCustom() }
        // Both section taps open the same dialog class, differing only in the active flag; the
        // gold flag is passed on as well.
        contentView.viewActive.onClick { ChatRoomGiftWallActiveDialog(user, true, giftWall.gold).show(context) }
        contentView.viewInactive.onClick { ChatRoomGiftWallActiveDialog(user, false, giftWall.gold).show(context) }
        // The height is the smaller of 550dp and 80% of contentHeight; for example, at density 2
        // with contentHeight 600px, 550dp is 1100px and 0.8 × 600 is 480px, so the panel is 480px
        // tall.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, Math.min(550.dp, (contentHeight * 0.8).toInt())).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        reload(giftWall)
    }

    private fun showTops() {
        ChatRoomGiftWallTopsDialog().show(context)
    }

    private fun showCustom() {
        ChatRoomGiftWallCustomListDialog(user, giftWall).show(context)
    }

    private fun reload(giftWall: DataLiveGiftWall) {
        // There is no else branch, so a non-gold wall keeps whatever styling the layout file
        // defines.
        if (giftWall.gold) {
            contentView.viewCard.setBackgroundResource(R.drawable.bg_gift_wall_card_gold)
            contentView.viewBg.setBackgroundColor(Color.parseColor("#202020"))
            contentView.cardLine.setBackgroundColor(Color.BLACK)
            contentView.cardLine.alpha = 0.1f
            contentView.txtUserNickname.textColorResource = R.color.mainText
            contentView.btnBack.setImageResource(R.mipmap.nav_icon_back_gold)
            val textGold = Color.parseColor("#F5C688")
            contentView.txtTitle.setTextColor(textGold)
            contentView.btnRank.setTextColor(textGold)
            contentView.btnRank.setBackgroundResource(R.drawable.bg_rank_gold_10r)
            val textGold2 = Color.parseColor("#623A18")
            contentView.txtGiftWallRank.setTextColor(textGold2)
            contentView.txtCustomInfo.setTextColor(textGold2)
            contentView.iconInto.setImageResource(R.mipmap.list_icon_into_gold)
            contentView.txtActiveCount.setBackgroundResource(R.drawable.bg_rank_gold_10r)
            contentView.viewActiveLine.setBackgroundResource(R.drawable.bg_active_gift_line_gold)
        }
        // A negative rank is shown as "50+"; zero or any positive rank is shown as its number.
        contentView.txtGiftWallRank.text = if (giftWall.info.rank < 0) "50+" else giftWall.info.rank.toString()
        // Only a positive count puts the number into the text; zero or a negative count shows the
        // fixed fallback message.
        contentView.txtCustomInfo.text = if (giftWall.info.custom_gift.count > 0) "定制印记${giftWall.info.custom_gift.count}个" else "暂未获得定制礼物印记"
        // The icon row is emptied before it is filled, so calling reload again does not stack
        // duplicate icons.
        contentView.viewGiftIcons.removeAllViews()
        val icons = giftWall.info.custom_gift.list
        icons.size.let {
            for (i in 0..it - 1) {
                val image = ImageView(contentView.context)
                val size = 28.dp
                // Only icons after the first get a 6dp start gap, so three icons span 28+6+28+6+28
                // = 96dp.
                image.layoutParams = LinearLayout.LayoutParams(size, size).apply { marginStart = if (i > 0) 6.dp else 0 }
                GlideUtil.loadImage(contentView.context, image, icons[i])
                contentView.viewGiftIcons.addView(image)
            }
        }

        contentView.txtActiveCount.text = "点亮数${giftWall.active_count}/${giftWall.total_count}"

        // A section with an empty list is gone, and the visibility checks below then skip filling
        // it.
        contentView.viewActive.goneIf(giftWall.active_list.isEmpty())
        contentView.viewInactive.goneIf(giftWall.deactivate_list.isEmpty())
        if (contentView.viewActive.visibility == View.VISIBLE) {
            giftWall.active_list.forEach {
                contentView.viewActiveGifts.addView(getGiftItem(it.gift, true))
            }
            // Pads a short row with invisible items so it still holds four weighted slots; with
            // one lit gift, i runs 1 to 3 and adds three placeholders.
            if (giftWall.active_list.size < 4)
                for (i in giftWall.active_list.size..3) {
                    contentView.viewActiveGifts.addView(getGiftItem(null, true).apply { visibility = View.INVISIBLE })
                }
        }
        if (contentView.viewInactive.visibility == View.VISIBLE) {
            giftWall.deactivate_list.forEach {
                contentView.viewInactiveGifts.addView(getGiftItem(it.gift, false))
            }
            if (giftWall.deactivate_list.size < 4)
                for (i in giftWall.deactivate_list.size..3) {
                    contentView.viewInactiveGifts.addView(getGiftItem(null, true).apply { visibility = View.INVISIBLE })
                }
        }
    }

    /**
     * Builds one vertical cell with a 50dp icon above an 11sp name; a null gift yields an empty
     * cell, which reload only uses as invisible padding.
     */
    private fun getGiftItem(gift: Gift?, active: Boolean): LinearLayout {
        val filter = ColorMatrix()
        // Saturation 0 turns the icon greyscale, but the filter is applied only when active is
        // false.
        filter.setSaturation(0f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams = LinearLayout.LayoutParams(50.dp, 50.dp)
                GlideUtil.loadImage(context, this, gift?.icon)
                if (!active) {
                    colorFilter = ColorMatrixColorFilter(filter)
                }
            }
            addView(image)
            val txt = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = 4.dp
                }
                textSize = 11f
                setTextColor(Color.parseColor("#f7f7ff"))
                text = gift?.name
                gravity = Gravity.CENTER
            }
            addView(txt)

            // Weight 1 with wrap-content sizing lets every cell take an equal share of the row's
            // spare space.
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                weight = 1f
            }
        }
    }

}
