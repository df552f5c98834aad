/*
 * Loads a paged follow or fans list into an adapter and lets the user follow people in it.
 * refreshUserAction sends type and a cursor to followFans, then either replaces or extends the
 * adapter's rows and keeps the returned cursor in mNext for the next load. followAction sends a
 * like request and flags the matching row in place. type must be set before refreshUserAction
 * runs, and adapter must be set for either result to show.
 */
package com.quadabex.fellow.ui.me.follow

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.FollowFans
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter

class FollowFansViewModel : BaseViewModel() {
    var type: String? = null
    /**
     * Cursor returned with the last page; only non-HEADER loads send it back to the server.
     */
    var mNext: String? = null
    var adapter: FollowFansFragment.FollowFansAdapter? = null

    val refreshUserAction = RequestAction<RefreshDirection, DataList<FollowFans>>({
        // a header refresh starts again from the first page
        ApiService.api.followFans(
            type!!,
            if (it == RefreshDirection.HEADER) null else mNext
        )
            .compose(RxSchedulers.ioMapMain())
            .doOnNext { list ->
                if (it == RefreshDirection.HEADER)
                    // A header load drops the old rows; a later load appends a fresh copy of the
                    // page.
                    adapter?.replace(list.list)
                else
                    adapter?.addList(ArrayList(list.list))
                // The adapter receives the raw next cursor to decide its load-more footer state.
                adapter?.setLoadMoreState(list.next)
                // Stored after the adapter update, so the following FOOTER request continues from
                // this page.
                mNext = list.next
            }.doOnError { _ ->
                adapter?.setLoadMoreState(
                    if (it == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE
                )
            }

    }, disposable).apply { toastError = true }

    val followAction = RequestAction<String, Boolean>(
        {
            // Any successful reply becomes true; the response body is not read.
            ApiService.api
                .followUser(it, mapOf("like" to true))
                .compose(RxSchedulers.ioMapMain())
                .map { true }
                .doOnNext { result ->
                    adapter?.let { adapter ->
                        val index = adapter.dataList.indexOfFirst { fans -> fans.user.id == it }
                        // If the followed user is not in the loaded rows, nothing is changed or
                        // redrawn.
                        if (index != -1) {
                            adapter.dataList[index].user.is_like = true
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
        }, disposable
    )
}
