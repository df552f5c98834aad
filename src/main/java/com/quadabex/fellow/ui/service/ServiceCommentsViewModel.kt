/*
 * Loads a service's comments page by page into the comment adapter: refreshAction takes a refresh
 * direction, fetches one page and keeps the next-page cursor in mNext between calls, so adapter
 * and serviceId must be set before it runs.
 */
package com.quadabex.fellow.ui.service

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.ServiceComment
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

import io.reactivex.android.schedulers.AndroidSchedulers

class ServiceCommentsViewModel : BaseViewModel() {
    lateinit var adapter: ServiceCommentsActivity.ServiceCommentAdapter
    var serviceId = ""
    var mNext: String? = null

    val refreshAction = RequestAction<RefreshDirection, ResBody<DataList<ServiceComment>>>({ dr ->
        val refresh = dr == RefreshDirection.HEADER

        // A HEADER refresh sends an empty cursor to restart from the first page; any other
        // direction sends mNext, or an empty cursor when it is null.
        ApiService.api.serviceComments(serviceId, if (refresh) "" else mNext ?: "")
                .compose(RxSchedulers.ioMain())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { adapter.setLoadMoreState(mNext) }
                .doOnNext {
                    it.data?.list?.let { list -> adapter.addList(ArrayList(list), refresh) }
                    // The cursor is overwritten even when data is null, which leaves mNext null
                    // for the next load.
                    mNext = it.data?.next
                    adapter.setLoadMoreState(mNext)
                }
    }, disposable).apply { toastError = true }
}
