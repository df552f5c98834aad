/*
 * Shows the award results of one packet as a list: a header row, then one row per award record.
 * Assigning packetId resets the paging cursor and loads the first page. After that, the adapter's
 * load-more callback fetches each later page with the cursor the server returned. The first page
 * stores the award for the header and puts a placeholder record at index 0. Header binding reads
 * award, hasNext and onJoinNext from this view, which is why the adapter is an inner class.
 */
package com.quadabex.fellow.ui.live.dialog.redbag

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataPacketAward
import com.quadabex.fellow.model.DataPacketAwardRecord
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.packet.PacketRecordsActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.DateUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import java.util.ArrayList
import java.util.Date
import kotlinx.android.synthetic.main.dialog_room_redbag_awards.view.*
import kotlinx.android.synthetic.main.item_packet_award.view.*
import kotlinx.android.synthetic.main.layout_room_packet_award_header.view.*
import org.jetbrains.anko.setTextColorResource

class ChatRoomRedBagResultView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Paging cursor for packetAwards; an empty value means the next response is treated as the
     * first page.
     */
    private var requestNext = ""
    private val adapter = ChatRoomRedBagRecordAdapter(context)
    var award: DataPacketAward? = null
    var hasNext = false
    /**
     * Every assignment reloads from the first page, even when the value is unchanged.
     */
    var packetId: String = ""
        set(value) {
            field = value
            headRefresh()
        }
    var onJoinNext: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_room_redbag_awards, this)
        recyclerView.adapter = adapter
        adapter.onLoadMore = {
            loadResults()
        }

        btnRecords.onClick {
            context.startActivity(Intent(context, PacketRecordsActivity::class.java))
        }
    }

    private fun headRefresh() {
        requestNext = ""
        loadResults()
    }

    private fun loadResults() {
        // The loading state is set before the request so the footer shows progress while it runs.
        adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        ApiService.api.packetAwards(packetId, requestNext)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // First page: replace the stored award and drop any old rows.
                    if (requestNext.isEmpty()) {
                        award = it
                        adapter.clear()
                        // This empty record has no data; itemViewType renders it at position 0 as
                        // the header.
                        adapter.add(DataPacketAwardRecord.empty)
                    }
                    adapter.addList(ArrayList(it.list))
                    adapter.setLoadMoreState(it.next)
                    // A null next cursor is stored as an empty string.
                    requestNext = it.next ?: ""
                    // If the first page has zero records, only the header is left (size 1). A
                    // second empty record is then added, which itemViewType renders as the
                    // empty-state layout at position 1.
                    if (adapter.dataList.size == 1) {
                        adapter.add(DataPacketAwardRecord.empty)
                    }
                }, {
                    // On failure the error text is shown as a toast and the load-more state is set
                    // to NONE, so the loading indicator stops.
                    ToastUtil.showError(it.toString())
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.NONE)
                })

    }

    /**
     * Inner class so binding can reach the enclosing view's award, hasNext and onJoinNext.
     */
    inner class ChatRoomRedBagRecordAdapter(context: Context) : LoadMoreAdapter<DataPacketAwardRecord>(context) {

        /**
         * The view type is returned unchanged; here it is a layout resource id chosen by
         * itemViewType.
         */
        override fun convertView(viewType: Int): Any = viewType

        /**
         * Empty records are placeholders: position 0 is the header, and any other position is the
         * empty-state row.
         */
        override fun itemViewType(position: Int) = if (getItem(position).isEmpty) {
            if (position == 0) {
                R.layout.layout_room_packet_award_header
            } else {
                R.layout.layout_room_packet_award_empty
            }
        } else {
            R.layout.item_packet_award
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val item = getItem(position)
            holder.itemView.apply {
                if (item.isEmpty) {
                    if (position == 0) {
                        //头部
                        findViewById<TextView>(R.id.btnJoinNext).background = 22.dp.btnBg(0xffff455B.toInt())
                        // If award or its info is still null, the header keeps its inflated
                        // defaults.
                        award?.info?.let {
                            // Three outcomes: joined and won (award name shown in the main colour
                            // with the subtitle), joined without a prize, or not joined.
                            if (it.is_join) {
                                if (it.award_name.isEmpty()) {
                                    tvSubTitle.gone()
                                    tvAwardInfo.setTextColorResource(R.color.mainText)
                                    tvAwardInfo.text = "好可惜，未中奖"
                                } else {
                                    tvSubTitle.visible()
                                    tvAwardInfo.setTextColorResource(R.color.mainColor)
                                    tvAwardInfo.text = it.award_name
                                }
                            } else {
                                tvSubTitle.gone()
                                tvAwardInfo.setTextColorResource(R.color.mainText)
                                tvAwardInfo.text = "您未参与本次红包"
                            }

                            // deadline is treated as seconds and multiplied by 1000 to get the
                            // milliseconds Date expects.
                            tvList.text = "获奖名单（${DateUtil.format(Date(it.deadline * 1000L), "yyyy.MM.dd HH:mm")}已开奖）"
                            // The join-next button is visible only when the dialog was opened with
                            // hasNext true.
                            btnJoinNext.visibleIf(hasNext)
                            findViewById<TextView>(R.id.btnJoinNext).setOnClickListener {
                                onJoinNext?.invoke()
                            }
                        }


                    }
                } else {
                    GlideUtil.loadAvatar(context, imgAvatar, item.user?.avatar, item.user?.gender, "mthumb")
                    GlideUtil.loadImage(context, imgGift, item.icon, "mthumb")
                    tvName.text = item.user?.remark()
                    tvDesc.text = item.subtitle
                    // Tapping a row opens the user detail page only when the record has a user.
                    setOnClickListener {
                        if (item.user != null) {
                            UserDetailActivity.start(context, item.user!!)
                        }
                    }
                }
            }
        }

    }
}
