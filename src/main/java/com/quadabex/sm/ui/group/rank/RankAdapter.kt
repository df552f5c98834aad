/*
 * Binds each gift-ranking row: the position picks a medal image for the top three or a 1-based
 * rank number for the rest, then the user's avatar, name, coin total, a live-room shortcut and a
 * row tap to the profile are filled from the item.
 */
package com.quadabex.sm.ui.group.rank

import android.content.Context
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.DataGiftRecord
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_stream_rank.view.*

//礼物排行榜
open class RankAdapter(context: Context) : LoadMoreAdapter<DataGiftRecord>(context) {
    override fun convertView(viewType: Int): Any = R.layout.item_stream_rank

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val item = this.getItem(position)
        with(holder.itemView) {
            // Both visibility calls run on every bind, so a recycled row switches cleanly between
            // the image for positions 0–2 and the text for position 3 onward.
            imgNum.invisibleIf(position > 2)
            tvNum.invisibleIf(position < 3)
            when {
                position == 0 -> imgNum.setImageResource(R.mipmap.icon_stream_rank_no1)
                position == 1 -> imgNum.setImageResource(R.mipmap.icon_stream_rank_no2)
                position == 2 -> imgNum.setImageResource(R.mipmap.icon_stream_rank_no3)
                else -> {
                    // Position is 0-based, so position 3 shows "4".
                    tvNum.text = (position + 1).toString()
                }
            }

            GlideUtil.loadAvatar(context, imgAvatar, item.user.avatar, item.user.gender,"mthumb")
            tvName.text = item.user.remark()
            tvIncome.text = item.coins.toString()

            //房间号
            iconLive.invisibleIf(item.user.playing_room.isNullOrEmpty())
            // If playing_room is null, a tap does nothing, even when the icon is still showing.
            iconLive.onClick {
                item.user.playing_room?.let {
                    ChatRoomActivity.start(context, it)
                }
            }

            setOnClickListener {
                UserDetailActivity.start(context, item.user)
            }
        }
    }
}
