/*
 * Binds each gift wall rank entry to a row with avatar, nickname, badge, lit gift count and rank;
 * the first three ranks show images and the rest show numbers. Mystery users hide their gender,
 * show a mystery mark and cannot be opened.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.GiftWallRank
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_wealth_guard_rank.view.*

class WealthGuardRankAdapter(context: Context) : LoadMoreAdapter<GiftWallRank>(context) {
    override fun convertView(viewType: Int): Any {
        return R.layout.item_wealth_guard_rank
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        holder.itemView.apply {
            val user = item.user

            GlideUtil.loadAvatar(context, iv_avatar, user.avatar, user.gender, "mthumb")

            tv_nickname.text = user.nickname

            // is_mystery may be null; only an explicit true counts as mystery, here and below.
            badgeView.showGender = user.is_mystery != true

            imgMystery.goneIf(user.is_mystery != true)

            badgeView.user = user

            // 点亮礼物
            tv_active_count.text = "点亮礼物：" + item.count

            val rankImageRes = arrayOf(R.mipmap.icon_stream_rank_no1, R.mipmap.icon_stream_rank_no2, R.mipmap.icon_stream_rank_no3)

            // Positions 0 to 2 pick the matching medal image, while position 4 clears the image
            // and shows "5".
            if (position in 0..2) { // 显示背景图片
                iv_rank.setImageResource(rankImageRes[position])
                // Cleared so a reused row from a lower rank doesn't keep its number.
                tv_rank.text = ""
            } else { // 隐藏背景图片
                iv_rank.setImageResource(0)
                tv_rank.text = (position + 1).toString()
            }

            // Set again on every bind because rows are reused, so the click acts on this row's
            // user.
            setOnClickListener {
                if (user.is_mystery == true) {
                    ToastUtil.showError("神秘人无法被查看哦～")
                    return@setOnClickListener
                }
                UserDetailActivity.start(context, user)
            }
        }
    }
}
