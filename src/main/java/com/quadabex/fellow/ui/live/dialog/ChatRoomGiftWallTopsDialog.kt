/*
 * Shows a bottom-anchored, scrollable ranking of users fetched from the gift wall top-ranks
 * request. initViews inflates the layout, attaches a ListAdapter to the recycler view and adds the
 * panel to container. Only then does it call refresh, which reads that adapter back from the
 * recycler view. refresh shows the adapter's loading state, fetches the list through ioMapMain and
 * swaps the result into the adapter. Each row can open a custom gift list for its user, fetched on
 * tap, or the user dialog.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.DataGiftWalTopRank
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_live_gift_wall_tops.view.*
import kotlinx.android.synthetic.main.item_gift_wall_top_rank.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import kotlin.math.min

class ChatRoomGiftWallTopsDialog : ChatRoomBaseViewDialog() {
    private lateinit var contentView: View
    override fun initViews(context: Context) {
        super.initViews(context)
        this.contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_live_gift_wall_tops, null)
        contentView.btnBack.onClick {
            dismissAnimated()
        }
        contentView.recyclerView.adapter = ListAdapter(context)
        container.addView(contentView,
            RelativeLayout.LayoutParams(
                matchParent,
                min(550.dp, (contentHeight * 0.8).toInt())
            )
                .apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                })
        // This must come after the adapter is set, because refresh casts the recycler view's
        // adapter to ListAdapter.
        refresh()
    }

    private fun refresh() {
        val adapter = contentView.recyclerView.adapter as ListAdapter
        adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        ApiService.api.giftWallTopRanks()
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                // doFinally clears the loading state after both success and error.
                adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.NONE)
            }
            .toastError()
            .subscribe({
                // replace swaps in the whole returned list. On error, the list is left as it was:
                // the empty error callback does nothing beyond what toastError adds.
                adapter.replace(it.list)
            }, { })
    }

    inner class ListAdapter(context: Context) :
        LoadMoreAdapter<DataGiftWalTopRank>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_gift_wall_top_rank
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val item = getItem(position)
            // Ranks are 1-based. Position 0 shows "1", and positions 0 to 9 (ranks 1 to 10) get
            // the red color while later ranks get the dark one.
            val i = position + 1
            holder.itemView.let { itemView ->
                itemView.txtRank.textColor =
                    if (i <= 10) Color.parseColor("#F74C31") else Color.parseColor("#222222")
                itemView.txtRank.text = "$i"
                GlideUtil.loadAvatar(
                    itemView.context,
                    itemView.imgAvatar,
                    item.user.avatar,
                    item.user.gender,
                    "mthumb"
                )
                itemView.txtNickname.text = item.user.remark()
                itemView.txtGiftCount.text = "点亮数" + item.count
                // The arrow and the custom area are hidden together when the user has no custom
                // gifts.
                itemView.imgArrow.goneIf(item.custom_gifts.isEmpty())
                itemView.viewCustom.goneIf(item.custom_gifts.isEmpty())
                // Rows are recycled, so icons from an earlier binding are removed before this
                // item's icons are added.
                itemView.viewGiftIcons.removeAllViews()
                item.custom_gifts.forEach { ig ->
                    itemView.viewGiftIcons.addView(ImageView(itemView.context).apply {
                        layoutParams = LinearLayout.LayoutParams(28.dp, 28.dp).apply {
                            marginStart = 6.dp
                        }
                        GlideUtil.loadImage(itemView.context, this, ig)
                    })
                }
                itemView.viewCustom.onClick {
                    // The info is requested again on every tap while a HUD shows, and the response
                    // opens the custom list dialog together with this row's user.
                    ApiService.api.liveGiftWallInfo(item.user.id)
                        .compose(RxSchedulers.ioMapMain())
                        .showHUD(itemView.context)
                        .toastError()
                        .subscribe({
                            ChatRoomGiftWallCustomListDialog(item.user, it)
                                .show(itemView.context)
                        }, { print(it) })
                }

                itemView.onClick {
                    // If currentFragment is null, tapping the row does nothing.
                    currentFragment?.showUserDialog(item.user)
                }
            }
        }
    }

}
