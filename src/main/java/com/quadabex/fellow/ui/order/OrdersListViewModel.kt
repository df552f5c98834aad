/*
 * Loads an order list page by page into an adapter through the API, using a cursor string that the
 * server returns with each page. A header refresh sends an empty cursor and clears the adapter
 * before adding the new items; any other refresh sends the stored cursor and appends. The adapter
 * is late-initialised, so it must be assigned before refreshAction runs or the view model is
 * cleared. When the view model is cleared, it passes that on to each item in the adapter.
 */
package com.quadabex.fellow.ui.order

import androidx.lifecycle.MutableLiveData

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter

import io.reactivex.android.schedulers.AndroidSchedulers

class OrdersListViewModel : BaseViewModel() {

    var receiver = true
    /**
     * Holds the cursor from the last response and is reset to "" when the response carries none;
     * that value is then sent on the next non-header refresh.
     */
    var next: MutableLiveData<String> = MutableLiveData("")
    val refreshAction: RequestAction<RefreshDirection, ResBody<DataList<Order>>> =
            RequestAction({ direction ->
                ApiService.api.orderList(
                        next = if (direction == RefreshDirection.HEADER) "" else next.value, receiver = receiver)
                        .compose(RxSchedulers.ioMain())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError {
                            // A failed request marks load-more as completed, so the footer stops
                            // asking for more after an error.
                            adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
                        }
                        .doOnNext {
                            // A header refresh replaces the list instead of appending to it
                            if (direction == RefreshDirection.HEADER) {
                                adapter.clear()
                            }
                            it.data?.list?.let {
                                // Each order becomes an OrderItemViewModel with a null first
                                // argument and true as the third.
                                adapter.addList(ArrayList(it.map {
                                    OrderItemViewModel(null, it, true)
                                }))
                            }
                            // The new cursor is stored first and then passed as a string to the
                            // adapter's load-more state, so the adapter's footer follows the
                            // cursor.
                            next.value = it.data?.next ?: ""
                            adapter.setLoadMoreState(next.value)
                        }
            }, disposable)

    override fun onCleared() {
        super.onCleared()
        // Reading adapter here throws if it was never assigned.
        for (item in adapter.dataList) {
            item.onCleared()
        }
    }

    init {
        refreshAction.toastError = true
    }

    lateinit var adapter: OrdersListAdapter
}
