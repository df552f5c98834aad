/*
 * Holds the paging state of one notification list: its type, the cursor mNext and the adapter that
 * receives the rows. notifyListAction fetches a page for the current type and writes the rows and
 * the new cursor into the adapter.
 */
package com.quadabex.fellow.ui.notification

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Notification
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class NotifyViewModel : BaseViewModel() {
    /**
     * This must be set before notifyListAction runs, or the lateinit read throws.
     */
    lateinit var adapter: NotifyFragment.NotifyAdapter
    var type: String = NotifyFragment.FANS
    var mNext: String? = null

    /**
     * HEADER sends a null cursor and replaces the list. FOOTER sends mNext and appends to it.
     */
    val notifyListAction = RequestAction<RefreshDirection, DataList<Notification>>({ direction ->
        ApiService.api
                .notificationList(type, if (direction == RefreshDirection.HEADER) null else mNext)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext { dataList ->
                    adapter.addList(ArrayList(dataList.list), direction == RefreshDirection.HEADER)
                    // The saved cursor is what the next FOOTER request sends, and the adapter gets
                    // it to set its load-more state.
                    mNext = dataList.next
                    adapter.setLoadMoreState(mNext)
                }
    }, disposable)
}
