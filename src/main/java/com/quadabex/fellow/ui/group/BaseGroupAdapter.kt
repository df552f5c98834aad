/*
 * Binds the rows of a paged group list: avatar, name, bio, member count, a status label, and an
 * action button whose look and click depend on the group's action. Tapping a row opens the chat
 * when the group allows chat, otherwise the group detail screen. The quit, delete and update
 * methods find a row by id in dataList and change only that row, doing nothing when no id matches.
 * The join button is handed to groupHelper when one is set.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.graphics.Color
import android.text.Html
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_group.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

open class BaseGroupAdapter(
    var groupHelper: GroupHelper? = null,
    context: Context
) : LoadMoreAdapter<DataGroup>(context) {

    override fun convertView(viewType: Int): Any {
        return R.layout.item_group
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val item = getItem(position)

        val itemView = holder.itemView
        // Only the last row gets 15dp of bottom padding. Every other row is set back to 0 because
        // rows are reused while scrolling.
        itemView.setPadding(
            itemView.paddingLeft, itemView.paddingTop, itemView.paddingRight,
            if (dataList.size - 1 == position) {
                15.dp
            } else {
                0.dp
            }
        )
        itemView.apply {
            GlideUtil.loadPhoto(context, imgAvatar, item.avatar, "mthumb")
            // Search matches arrive wrapped in <em>; show them in blue
            tvName.text = item.highlights?.name?.html?.replace("<em>", "<font color='#2395FE'>")
                ?.replace("</em>", "</font>")?.let { Html.fromHtml(it) } ?: item.name
            // This uses the same em-to-font mapping as the name, so "<em>ab</em>c" becomes a blue
            // "ab" followed by "c". With no highlight, the plain bio is shown.
            tvBio.text = item.highlights?.bio?.html?.replace("<em>", "<font color='#2395FE'>")
                ?.replace("</em>", "</font>")?.let { Html.fromHtml(it) } ?: item.bio
            GlideUtil.loadImage(context, imgAvatar, item.avatar, "mthumb")
            setOnClickListener {
                if (item.canChat) {
                    BaseChatActivity.start(context, item)
                } else {
                    GroupDetailActivity.start(context, item)
                }
            }
            // Each branch sets the button's visibility, text, look and listener again, so a reused
            // row does not keep the previous group's state.
            when (item.action) {
                "join" -> {
                    btnStatus.visible()
                    btnStatus.setTextColor(Color.WHITE)
                    btnStatus.backgroundResource = R.drawable.bg_blue_gradient_13r
                    btnStatus.text = " 加入"
                    btnStatus.drawable(R.mipmap.btn_icon_group_add)
                    btnStatus.setOnClickListener {
                        groupHelper?.apply(item)
                    }
                }
                "applied" -> {
                    btnStatus.visible()
                    btnStatus.text = "已申请"
                    btnStatus.background = 13.dp.btnBg(0xFFF5F6FA.toInt())
                    btnStatus.textColorResource = R.color.lightText
                    btnStatus.drawable()
                    btnStatus.setOnClickListener(null)
                    // For an applied group, this replaces the row click set above, so the row
                    // opens the detail screen even when canChat is true.
                    setOnClickListener {
                        GroupDetailActivity.start(context, item)
                    }

                }
                else -> {
                    btnStatus.setOnClickListener(null)
                    btnStatus.gone()
                }
            }
            // The private label takes priority: a private group under review shows "私密", not
            // "审核中". The label is hidden when no case applies.
            if (!item.is_public) {
                tvReviewStatus.text = "私密"
            } else if (item.action == "review") {
                tvReviewStatus.text = "审核中"
            } else {
                tvReviewStatus.text = ""
            }
            tvReviewStatus.goneIf(tvReviewStatus.text.isEmpty())
            tvCount.text = "${item.member_count}人"
        }
    }

    /**
     * Changes the matching item in place, then calls update with that item and its index to redraw
     * just that row.
     */
    fun quit(id: String) {
        dataList.indexOfFirst { it.id == id }.takeIf { it > -1 }?.let { index ->
            getItem(index).apply {
                quit()
                update(this, index)
            }
        }
    }

    /**
     * The index is passed to remove only when a match exists; otherwise it is -1 and nothing
     * happens.
     */
    fun delete(id: String) {
        dataList.indexOfFirst { it.id == id }.apply {
            if (this > -1) {
                remove(this)
            }
        }
    }

    /**
     * Merges updateGroup into the existing item instead of replacing it, so the list keeps the
     * same object.
     */
    fun update(updateGroup: DataGroup) {
        dataList.indexOfFirst { it.id == updateGroup.id }.takeIf { it > -1 }?.let { index ->
            getItem(index).apply {
                update(updateGroup)
                update(this, index)
            }
        }
    }
}
