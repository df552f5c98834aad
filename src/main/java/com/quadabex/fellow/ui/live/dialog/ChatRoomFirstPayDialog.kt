/*
 * Shows the first-recharge award offer in a live room. initViews fills the inflated layout with
 * the cached user's name and avatar, and with the title image, button label, rule text and award
 * list from DataFirstPay. Each award becomes a tile in a two-column grid. The recharge button
 * dismisses the dialog and opens RechargeActivity with the offer id and room id, while the close
 * button only dismisses. initViews calls the base version first and adds the finished view to
 * container last.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataFirstPay
import com.quadabex.fellow.model.DataFirstPayAward
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

/**
 * 首次充值奖励对话框
 */
class ChatRoomFirstPayDialog(private val data: DataFirstPay, val roomId: String) : ChatRoomBaseViewDialog() {

    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)

        // getUser() may return null, hence the safe calls for nickname, avatar and gender.
        val user = CacheManager.getUser()
        // The centred dialog is 60dp narrower than the screen.
        val w = context.screenWidth() - 60.dp
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_first_pay, null)

        contentView.findViewById<TextView>(R.id.tvName).text = user?.nickname

        contentView.findViewById<ImageView>(R.id.btnClose).onClick { dismissAnimated() }
        GlideUtil.loadImage(context, contentView.findViewById(R.id.imgTitle), data.title_img)
        GlideUtil.loadAvatar(context, contentView.findViewById<RoundedImageView>(R.id.imgAvatar), user?.avatar, user?.gender, "mthumb")

        contentView.findViewById<TextView>(R.id.btnRecharge).text = data.btn
        contentView.findViewById<TextView>(R.id.tvRule).text = data.rule

        contentView.findViewById<TextView>(R.id.btnRecharge).onClick {
            dismissAnimated()
            RechargeActivity.start(context, 1, data.id, roomId)
        }

        val colum = 2
        // The tile width is what remains of w after 40dp and the 5dp column gap, split between the
        // two columns. For a w of 300dp that is (300 - 45) / 2, about 127dp, and the height is
        // 0.88 of that, about 112dp.
        val itemW = ((w - 40.dp - 5.dp) / colum)
        val itemH = (itemW * 0.88).toInt()

        // Tiles are placed by margins inside a FrameLayout. Odd indexes shift right by one tile
        // plus 5dp, and each index / 2 row moves down one tile height plus a flat 5dp. For
        // example, index 3 gets a left margin of itemW + 5dp and a top margin of itemH + 5dp.
        data.award.forEachIndexed { index, item ->
            contentView.findViewById<FrameLayout>(R.id.layoutItems).addView(getItemView(item, context), FrameLayout.LayoutParams(itemW, itemH).also {
                it.leftMargin = when {
                    index % colum == 1 -> itemW + 5.dp
                    else -> 0
                }
                it.topMargin = index / colum * itemH + 5.dp
            })
        }

        container.addView(contentView, RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT).also { it.addRule(RelativeLayout.CENTER_IN_PARENT) })
    }

    /**
     * Builds one award tile as a centred column: a 50dp icon, the bold black name, and the white
     * description in a rounded pill with a translucent blue fill, all over a white-stroked
     * translucent frame.
     */
    private fun getItemView(item: DataFirstPayAward, context: Context) =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ImageView(context).also { GlideUtil.loadImage(context, it, item.icon) }, LinearLayout.LayoutParams(50.dp, 50.dp))
                addView(TextView(context).apply {
                    text = item.name
                    setTextColor(Color.BLACK)
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 14f
                }, LinearLayout.LayoutParams(-2, -2).also { it.topMargin = 6.dp })
                addView(TextView(context).apply {
                    text = item.desc
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 12f
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(12.dp, 0, 12.dp, 0)
                    background = 10.dp.btnBg(0x452395FE)
                }, LinearLayout.LayoutParams(-2, 18.dp).also { it.topMargin = 4.dp })
                background = 2.dp.strokeBtn(Color.WHITE, 2.dp, 0x25FFFFFF)
            }
}
