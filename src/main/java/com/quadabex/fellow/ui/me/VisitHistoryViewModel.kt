/*
 * Loads pages of visit records of the chosen type, writes them straight into the activity's
 * adapter, and can clear the list. The activity sets type and adapter, and both must be present
 * before either action starts. A HEADER load ignores mNext and replaces the items, while a FOOTER
 * load sends mNext and appends.
 */
package com.quadabex.fellow.ui.me

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Visit
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter

class VisitHistoryViewModel : BaseViewModel() {
    val refreshUserAction: RequestAction<RefreshDirection, DataList<Visit>>
    val clearVisitAction: RequestAction<String, DataList<Visit>>
    var type: String? = null
    // Cursor of the next page, null when loading from the top
    var mNext: String? = null
    lateinit var adapter: VisitHistoryActivity.VisitHistoryAdapter

    init {
        refreshUserAction = RequestAction<RefreshDirection, DataList<Visit>>({ direction ->
            ApiService.api.visitList(type!!, if (direction == RefreshDirection.HEADER) null else mNext)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext { list ->
                    if (direction == RefreshDirection.HEADER) {
                        this.adapter.replace(list.list)
                    } else {
                        this.adapter.addList(ArrayList(list.list))
                    }
                    this.adapter.setLoadMoreState(list.next)
                    // Only a successful page moves the cursor: if a page returns next "b", the
                    // following FOOTER call sends "b", and if that call fails the cursor stays "b"
                    // for a retry.
                    mNext = list.next
                }
                .doOnError {
                    this.adapter.setLoadMoreState(if (direction == RefreshDirection.HEADER) {
                        LoadMoreAdapter.LoadMoreState.NONE
                    } else {
                        // A failed page load keeps the load-more footer so another scroll can
                        // retry the same cursor, while a failed refresh shows no footer.
                        LoadMoreAdapter.LoadMoreState.LOAD_MORE
                    })
                }
        }, disposable).apply {
            toastError = true
        }

        clearVisitAction = RequestAction({
            ApiService.api.clearVisitList(type!!)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext {
                    // After a successful clear, the adapter is emptied locally rather than
                    // reloaded.
                    this.adapter.clear()
                }
        }, disposable)
    }
}
