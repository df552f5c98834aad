/*
 * Renders one join-request row per DataGroupNotification, showing the requester's avatar, name and
 * tags, the message, a relative time, and action buttons chosen by status. Pending rows get
 * approve and reject buttons that call back into GroupNotificationsActivity. Any other status
 * shows a single dimmed label button.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.graphics.Color
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.ext.commonBtnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroupNotification
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_group_notification.view.*

class GroupNotificationsAdapter(context: Context): LoadMoreAdapter<DataGroupNotification>(context) {
    // Returns the layout resource id typed as Any, which the base adapter uses to inflate each
    // row.
    override fun convertView(viewType: Int): Any {
        return R.layout.item_group_notification
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        val user = item.user
        with(holder.itemView) {
            divider.gone()
            // created_at is scaled by 1000 before formatting, so 1700 becomes 1700000.
            tvTime.text = TimeUtil.fromNow((item.created_at * 1000L).toLong())
            loadAvatar(context, imgAvatar, user.avatar, user.gender, "mthumb")
            tvName.text = user.nickname
            tvRequestMessage.text = item.title
            viewTags.user = user
            imgAvatar.onClick { UserDetailActivity.start(context, user) }
            tvName.onClick { UserDetailActivity.start(context, user) }
            // Tapping anywhere else on the row routes to the item's link, while the avatar and
            // name open the user profile.
            setOnClickListener { Router.startUri(context, item.link) }
            // Rows are recycled, so the button state is reset first: dimmed btn1, hidden btn2, no
            // click listener. Otherwise a reused pending row would keep its live buttons on a
            // finished row.
            btn1.background = 15.dp.commonBtnBg()
            btn1.alpha = 0.5f
            btn2.gone()
            btn1.setOnClickListener(null)
            // status: 0 pending, 1 approved, 2 rejected, otherwise expired
            when {
                // Pending is the only state that restores full alpha, shows btn2 and attaches
                // listeners.
                item.status == 0 -> {
                    btn1.setTextColor(Color.WHITE)
                    btn1.background = 15.dp.commonBtnBg()
                    btn1.text = "同意"
                    btn1.alpha = 1f
                    btn2.visible()
                    btn2.background = 15.dp.strokeBtn(0xFF2395FE.toInt(), 1.dp)

                    // Both buttons cast the row's context to GroupNotificationsActivity, so this
                    // adapter only works when inflated with that activity.
                    btn1.setOnClickListener { (context as GroupNotificationsActivity).approve(item.id, true) }
                    btn2.setOnClickListener { (context as GroupNotificationsActivity).approve(item.id, false) }
                }
                // Finished states keep the reset look from above and only change the label.
                item.status == 1 -> {
                    btn1.text = "已同意"
                }
                item.status == 2 -> {
                    btn1.text = "已拒绝"

                }
                else -> {
                    btn1.text = "已过期"
                }
            }
        }

    }
}
