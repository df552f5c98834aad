/*
 * Loads a paged list into a LoadMoreAdapter. bind connects the adapter's load-more callback and
 * the swipe-refresh gesture to refreshAction, which calls the subclass's apiService with the
 * cursor kept in next. A HEADER request starts again from an empty cursor and replaces the
 * adapter's items. A FOOTER request continues from the stored cursor and appends. After each
 * request ends, the empty view and the refresh spinner are updated.
 */
package com.quadabex.fellow.base

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class BaseListViewModel<T> : BaseViewModel() {

    /**
     * Page cursor sent with FOOTER requests. It starts as "", is replaced after every successful
     * page, and falls back to "" when the response carries none, so the non-null assertion in the
     * executor holds.
     */
    var next = MutableLiveData("")

    /**
     * Must be set through bind before refreshAction runs, because the executor reads it on success
     * and on error.
     */
    lateinit var adapter: LoadMoreAdapter<T>

    abstract fun apiService(next: String?): Observable<ResBody<DataList<T>>>

    fun bind(
        lifeCycle: LifecycleOwner,
        adapter: LoadMoreAdapter<T>,
        recyclerView: RecyclerView? = null,
        tvEmpty: TextView? = null,
        refreshLayout: SwipeRefreshLayout? = null
    ) {
        this.adapter = adapter

        recyclerView?.setAdapter(adapter)
        adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener{
            override fun onLoadMore() {
                refreshAction.start(RefreshDirection.FOOTER)
            }

        }

        refreshLayout?.setOnRefreshListener {
            refreshAction.start(RefreshDirection.HEADER)
        }

        // Once a request completes, tvEmpty is shown only when the adapter holds no items, for
        // example after a header refresh that returned an empty list.
        refreshAction.complete.observe(lifeCycle, Observer {
            if (it && tvEmpty != null) {
                tvEmpty.visibleIf(adapter.dataList.isEmpty())
            }
        })

        // Stops the pull-to-refresh spinner whenever loading turns false, whichever direction
        // started the request.
        refreshAction.loading.observe(lifeCycle, Observer {
            if (!it) refreshLayout?.isRefreshing = false
        })

    }

    val refreshAction = RequestAction<RefreshDirection, ResBody<DataList<T>>> (
        executor = {
            direction ->

            // A header refresh starts over from the first page
            apiService(if (direction == RefreshDirection.HEADER) "" else next.value!!)
                .compose(RxSchedulers.ioMain<ResBody<DataList<T>>>())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // On failure the footer is put in the COMPLETED state rather than left
                    // loading.
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
                }
                .doOnNext {
                    // The adapter is cleared only after the new page has arrived, so a failed
                    // header refresh keeps the old items.
                    if (direction == RefreshDirection.HEADER) {
                        adapter.clear()
                    }
                    it.data?.list?.let { l ->
                        adapter.addList(ArrayList(l))
                    }
                    next.value = it.data?.next ?: ""
                    adapter.setLoadMoreState(next.value)
                }
        },
        disposable = disposable
    ).apply { toastError = true }
}
