/*
 * Shows a bottom-anchored dialog with three tabs of room data: per-round contribution ranks, gift
 * records and total contribution ranks. Each tab has its own adapter, list view, loaded flag and
 * paging cursor. initViews builds these pieces, sends tab changes to reloadPage and the refresh
 * button to refreshPage, then loads the tab that starts selected. reloadPage only switches which
 * list is visible and fetches a tab the first time it is viewed. Each refresh method requests one
 * page off the main thread, fills its adapter, stores the cursor, and updates the empty label only
 * if its tab is still selected.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomGiftRecord
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.views.ChatRoomTabView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_live_room_income_list.view.*

import org.jetbrains.anko.matchParent

class ChatRoomLiveIncomeListDialog(val room: Room) : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    /**
     * Holds every request subscription started by the three refresh methods.
     */
    private var disposable = CompositeDisposable()

    lateinit var adapterIncome: IncomeAdapter
    lateinit var adapterGifts: GiftAdapter
    lateinit var adapterAll: IncomeAdapter

    /**
     * Each flag becomes true after the first successful response for its tab. A failed request
     * leaves it false, so reloadPage fetches again the next time that tab is selected.
     */
    private var contributeLoaded = false
    private var giftRecordsLoaded = false
    private var totalLoaded = false

    // Paging cursors returned by the server for each tab
    private var contributeNext = ""
    private var giftRecordsNext = ""
    private var totalNext = ""

    override fun initViews(context: Context) {
        super.initViews(context)

        // The load-more callback passes FOOTER, so the request reuses the stored cursor and
        // appends the next page instead of restarting.
        adapterIncome = IncomeAdapter(context).apply { onLoad { refreshContribute(RefreshDirection.FOOTER) } }
        adapterGifts = GiftAdapter(context).apply { onLoad { refreshGiftRecords(RefreshDirection.FOOTER) } }
        adapterAll = IncomeAdapter(context).apply { onLoad { refreshTotalContribute(RefreshDirection.FOOTER) } }

        // Inflated without a parent view; the layout params are supplied when it is added to
        // container below.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_income_list, null).apply {
            viewTab.titles = listOf("本场贡献", "送礼记录", "总贡献榜")
            // Switching tabs calls reloadPage, which shows lists already loaded without fetching
            // them again.
            viewTab.onChangeSelect = { reloadPage() }

            recyclerViewIncome.adapter = adapterIncome
            recyclerViewGifts.adapter = adapterGifts
            recyclerViewAll.adapter = adapterAll

            // Always a HEADER refresh of the selected tab, so that tab's list is fetched again
            // from the first page and replaced.
            btnRefresh.onClick {
                refreshPage()
            }
        }

        container.addView(
            contentView, RelativeLayout.LayoutParams(
                matchParent,
                preferContentHeight
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        )

        // Loads whichever tab viewTab reports as selected when the dialog is built.
        reloadPage()
    }

    private fun reloadPage() {
        // The label starts hidden. For a tab not loaded yet, it stays hidden until the response
        // callback checks whether the list is empty.
        contentView.txtEmpty.gone()
        when (contentView.viewTab.selectedIndex) {
            0 -> {
                contentView.txtEmpty.setText("还没有收入记录哦")
                if (contributeLoaded) {
                    contentView.txtEmpty.goneIf(adapterIncome.dataList.isNotEmpty())
                } else {
                    refreshContribute()
                }
                contentView.recyclerViewIncome.visible()
                // The other lists are made invisible rather than gone, so they keep their layout
                // size while hidden.
                contentView.recyclerViewAll.invisible()
                contentView.recyclerViewGifts.invisible()
            }
            1 -> {
                contentView.txtEmpty.setText("还没有送礼记录哦")
                if (giftRecordsLoaded) {
                    contentView.txtEmpty.goneIf(adapterGifts.dataList.isNotEmpty())
                } else {
                    refreshGiftRecords()
                }
                contentView.recyclerViewIncome.invisible()
                contentView.recyclerViewAll.invisible()
                contentView.recyclerViewGifts.visible()
            }
            2 -> {
                contentView.txtEmpty.setText("还没有收入记录哦")
                if (totalLoaded) {
                    contentView.txtEmpty.goneIf(adapterAll.dataList.isNotEmpty())
                } else {
                    refreshTotalContribute()
                }
                contentView.recyclerViewIncome.invisible()
                contentView.recyclerViewAll.visible()
                contentView.recyclerViewGifts.invisible()
            }
        }
    }

    private fun refreshPage() {
        when (contentView.viewTab.selectedIndex) {
            0 -> refreshContribute()
            1 -> refreshGiftRecords()
            2 -> refreshTotalContribute()
        }
    }

    private fun refreshContribute(direction: RefreshDirection = RefreshDirection.HEADER) {
        // A HEADER refresh ignores the cursor and starts from the first page. With contributeNext
        // "abc", a FOOTER load sends next "abc".
        var next = if (direction == RefreshDirection.HEADER) "" else contributeNext
        val params = mapOf("action" to "round", "next" to next, "limit" to 30)
        // The loading dialog appears only when next is empty: on a header refresh, or on a footer
        // load with no stored cursor.
        if (next.isEmpty()) {
            roomActivity?.showLoadingDialog()
        }
        disposable.add(ApiService.api.roomRankList(room.id, "contribute", params)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                // doFinally runs on success, on error and on disposal, so the dismiss is called
                // even when no loading dialog was shown.
                roomActivity?.dismissLoadingDialog()
            }
            .subscribe({
                // The second argument is true only for HEADER, so a header refresh replaces the
                // list and a footer load appends to it.
                adapterIncome.addList(ArrayList(it.list), direction == RefreshDirection.HEADER)
                adapterIncome.setLoadMoreState(it.next)
                contributeLoaded = true
                // A null cursor is stored as an empty string, because the request parameters need
                // a non-null value.
                contributeNext = it.next ?: ""
                // The response can arrive after the user has switched tabs, so the empty label
                // changes only if tab 0 is still selected.
                if (contentView.viewTab.selectedIndex == 0) {
                    contentView.txtEmpty.goneIf(adapterIncome.dataList.isNotEmpty())
                }
            }, {
                showToast(it.toString())
                // After a failed header refresh the state is set to NONE; after a failed footer
                // load it is set back to LOAD_MORE.
                adapterIncome.setLoadMoreState(if (direction == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE)
            })
        )
    }

    private fun refreshGiftRecords(direction: RefreshDirection = RefreshDirection.HEADER) {
        // Gift records send only the room id and cursor, with no action or limit parameters.
        var next = if (direction == RefreshDirection.HEADER) "" else giftRecordsNext
        if (next.isEmpty()) {
            roomActivity?.showLoadingDialog()
        }
        disposable.add(ApiService.api.roomGiftRecords(room.id, next)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                roomActivity?.dismissLoadingDialog()
            }
            .subscribe({
                adapterGifts.addList(ArrayList(it.list), direction == RefreshDirection.HEADER)
                adapterGifts.setLoadMoreState(it.next)
                giftRecordsNext = it.next ?: ""
                giftRecordsLoaded = true
                if (contentView.viewTab.selectedIndex == 1) {
                    contentView.txtEmpty.goneIf(adapterGifts.dataList.isNotEmpty())
                }
            }, {
                showToast(it.toString())
                adapterGifts.setLoadMoreState(if (direction == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE)
            })
        )
    }

    private fun refreshTotalContribute(direction: RefreshDirection = RefreshDirection.HEADER) {
        var next = if (direction == RefreshDirection.HEADER) "" else totalNext
        // Uses the same endpoint and rank type as refreshContribute; only the action value "total"
        // differs.
        val params = mapOf("action" to "total", "next" to next, "limit" to 30)
        if (next.isEmpty()) {
            roomActivity?.showLoadingDialog()
        }
        disposable.add(ApiService.api.roomRankList(room.id, "contribute", params)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                roomActivity?.dismissLoadingDialog()
            }
            .subscribe({
                adapterAll.addList(ArrayList(it.list), direction == RefreshDirection.HEADER)
                adapterAll.setLoadMoreState(it.next)
                totalLoaded = true
                totalNext = it.next ?: ""
                if (contentView.viewTab.selectedIndex == 2) {
                    contentView.txtEmpty.goneIf(adapterAll.dataList.isNotEmpty())
                }
            }, {
                showToast(it.toString())
                adapterAll.setLoadMoreState(if (direction == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE)
            })
        )
    }

    /**
     * An inner class, so its click handler can reach currentFragment from the enclosing dialog.
     */
    inner class IncomeAdapter(context: Context) : LoadMoreAdapter<Rank>(context) {
        init {
            isLight = true
        }

        override fun convertView(viewType: Int): Any = R.layout.item_room_income

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.run {
                val item = getItem(position) as Rank
                findViewById<TextView>(R.id.txtScore).text = "" + item.score
                // The rank number comes from the adapter position, not from the item: position 0
                // shows "1". It is correct only while the list keeps the server's order.
                findViewById<TextView>(R.id.txtIndex).text = "" + (position + 1)
                findViewById<TextView>(R.id.txtName).text = item.user.remark()
                GlideUtil.loadAvatar(context, findViewById<RoundedImageView>(R.id.imgAvatar), item.user.avatar, item.user.gender)
                onClick {
                    currentFragment?.showUserDialog(item.user)
                }
            }
        }
    }

    inner class GiftAdapter(context: Context) : LoadMoreAdapter<RoomGiftRecord>(context) {
        init {
            isLight = true
        }

        override fun convertView(viewType: Int): Any = R.layout.item_room_gifts

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.run {
                val item = getItem(position) as RoomGiftRecord
                // The record's user may be null. In that case the name and avatar receive null,
                // the score defaults to 0, and tapping the row does nothing.
                GlideUtil.loadAvatar(context, findViewById<RoundedImageView>(R.id.imgAvatar), item.user?.avatar, item.user?.gender)
                findViewById<TextView>(R.id.txtName).text = item.user?.remark()
                findViewById<TextView>(R.id.txtScore).text = "" + (item.score ?: 0)
                findViewById<TextView>(R.id.txtGift).text = "${item.name} x ${item.count}"
                onClick {
                    item.user?.let {
                        currentFragment?.showUserDialog(it)
                    }
                }
            }
        }
    }
}
