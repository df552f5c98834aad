/*
 * Loads one page of ranking entries at a time and pushes each result into the list adapter and the
 * hostRankInfo LiveData. The caller must set action, status, adapter and optionally hostUser
 * before running rankListAction, since its lambda reads them at request time. mNext carries the
 * paging cursor between calls.
 */
package com.quadabex.fellow.ui.live.rank

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.HostRankDataList
import com.quadabex.fellow.model.HostRankInfo
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import java.util.ArrayList

class RankListViewModel : BaseViewModel() {

    var hostUser: User? = null

    lateinit var adapter: RankListFragment.RankListAdapter

    lateinit var action: String

    lateinit var status: String

    var hostRankInfo: MutableLiveData<HostRankInfo?> = MutableLiveData<HostRankInfo?>(null)

    var mNext: String? = null

    val rankListAction: RequestAction<RefreshDirection, HostRankDataList> = RequestAction({ direction ->
        val next = if (direction == RefreshDirection.HEADER) "" else mNext ?: ""
        val params = mutableMapOf<String, Any>("action" to action, "status" to status, "next" to next, "limit" to 50)
        hostUser?.let {
            params["host_user_id"] = it.id
        }
        ApiService.api.rankList(params)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext {
                    adapter.rankInfo = it.host_rank
                    adapter.addList(ArrayList(it.list), direction == RefreshDirection.HEADER)
                    adapter.setLoadMoreState(it.next)
                    hostRankInfo.value = it.host_rank
                    mNext = it.next
                }.doOnError {
                    // A failed HEADER load sets the footer to NONE, and a failed paging load sets
                    // it back to LOAD_MORE.
                    adapter.setLoadMoreState(if (direction == RefreshDirection.HEADER) LoadMoreAdapter.LoadMoreState.NONE else LoadMoreAdapter.LoadMoreState.LOAD_MORE)
                }
    }, disposable)
}
