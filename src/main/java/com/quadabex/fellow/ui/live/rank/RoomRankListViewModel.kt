/*
 * Loads one room's ranking list page by page into a list adapter. rankListAction builds the query
 * from action, the saved cursor mNext and a page size of 30, then calls roomRankList with roomId
 * and type. On success it fills the adapter and keeps the returned cursor for the next page.
 * adapter, action, type and roomId must all be set before the action first runs.
 */
package com.quadabex.fellow.ui.live.rank

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.MyContributeRankDataList
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter

class RoomRankListViewModel : BaseViewModel() {
    lateinit var adapter: RoomRankListFragment.RankListAdapter
    lateinit var action: String
    lateinit var type: String
    var roomId: String? = null
    var mNext: String? = null
    val rankListAction = RequestAction<RefreshDirection, MyContributeRankDataList>(
        { direction ->
            val map = mapOf(
                "action" to action,
                "next" to if (direction != RefreshDirection.HEADER) mNext ?: "" else "",
                "limit" to 30
            )
            ApiService.api.roomRankList(roomId!!, type, map).compose(RxSchedulers.ioMapMain())
                .doOnNext {
                    // A HEADER load replaces the list; any other direction appends to it.
                    adapter.addList(
                        ArrayList(it.list),
                        direction == RefreshDirection.HEADER
                    )
                    adapter.setLoadMoreState(it.next)
                    mNext = it.next
                }.doOnError {
                    // If a refresh fails, load-more is hidden. If a later page fails, the
                    // load-more state stays on.
                    adapter.setLoadMoreState(
                        if (direction == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE
                    )
                }
        }, disposable
    )
}
