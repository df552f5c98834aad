/*
 * Bottom sheet that lists a user's lit or unlit gift-wall entries by hosting a
 * GiftWallListFragment, with an optional gold theme. initViews sets the title and tip from active
 * and gives the fragment container a fresh id. It then adds the fragment through the host
 * activity's fragment manager and applies the theme. Once the dismiss animation ends, the same
 * fragment is removed.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.wealth.GiftWallListFragment
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent

/**
 * 礼物墙图墙
 */
class ChatRoomGiftWallActiveDialog(val user: User, val active: Boolean, val gold: Boolean) : ChatRoomBaseViewDialog() {

    private lateinit var contentView: View
    lateinit var fragment: GiftWallListFragment
    val colorGold = Color.parseColor("#F5C688")

    override fun initViews(context: Context) {
        super.initViews(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_gift_wall_active, null)

        contentView.findViewById<ImageView>(R.id.btnBack).onClick { dismissAnimated() }
        contentView.findViewById<TextView>(R.id.txtTitle).text = if (active) "已点亮礼物" else "未点亮礼物"

        contentView.findViewById<TextView>(R.id.txtBottomTip).text = if (active) "价值达100钻石即展示点亮人头像" else "点击图片可查看提示"

        // The add transaction targets the container by this time-derived id, truncated to Int, so
        // the id must be set before the transaction.
        val id = System.currentTimeMillis().toInt()
        contentView.findViewById<FrameLayout>(R.id.fragmentContainer).id = id

        fragment = GiftWallListFragment(active, user, true, gold)
        contentView.getActivity().supportFragmentManager.beginTransaction().add(id, fragment).commit()

        // The height is 80% of contentHeight, capped at 550dp, and the sheet is pinned to the
        // bottom of the parent.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, minOf(550.dp, (contentHeight * 0.8).toInt())).also { it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })

        reload()
    }

    override fun onFinishDismiss() {
        super.onFinishDismiss()
        clearMyFragment()
    }

    private fun clearMyFragment() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state. If there is no context or activity, nothing is removed.
        context?.getActivity()?.supportFragmentManager?.beginTransaction()?.apply {
            remove(fragment)
            commitAllowingStateLoss()
        }
    }

    private fun reload() {

        // Only the gold variant restyles the views. Otherwise the layout's own colours and icon
        // stay.
        if (gold) {
            contentView.findViewById<RelativeLayout>(R.id.viewBg).setBackgroundColor(Color.parseColor("#202020"))
            contentView.findViewById<ImageView>(R.id.btnBack).setImageResource(R.mipmap.nav_icon_back_gold)
            contentView.findViewById<TextView>(R.id.txtTitle).setTextColor(colorGold)
        }
    }


}
