/*
 * Holds the record type, the list adapter and a paging cursor, and runs the wallet-record request
 * that fills the adapter. A HEADER refresh asks for the first page and replaces the list, and a
 * FOOTER refresh asks for the page after the stored cursor and appends it.
 */
package com.quadabex.fellow.ui.me.wallet

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.WalletRecord
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

class WalletRecordViewModel : BaseViewModel() {

    lateinit var recordType: String
    lateinit var adapter: WalletRecordFragment.WalletRecordAdapter

    /**
     * Cursor taken from the last response; an empty value is what a HEADER request sends for the
     * first page.
     */
    var next = MutableLiveData<String>("")

    val refreshAction = RequestAction<RefreshDirection, ResBody<DataList<WalletRecord>>>({ refreshDirection ->
        val next: String? = if (refreshDirection == RefreshDirection.HEADER)
            ""
        else
            this.next.value
        ApiService.api.walletRecord(recordType, next ?: "")
                .compose(RxSchedulers.ioMain())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // A failed page marks load-more COMPLETED.
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
                }.doOnNext {
                    if (refreshDirection == RefreshDirection.HEADER) {
                        // Clears before adding so that a pull-down replaces the list instead of
                        // appending to it.
                        adapter.clear()
                    }
                    it.data?.list?.let { adapter.addList(ArrayList(it)) }
                    // A missing next is stored as empty, and the adapter's load-more state is then
                    // set from that stored cursor.
                    this.next.value = it.data?.next ?: ""
                    adapter.setLoadMoreState(this@WalletRecordViewModel.next.value)
                }
    }, disposable).apply { toastError = true }

}
