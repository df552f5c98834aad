/*
 * Holds the post adapter, the feed choice and the paging cursor, and defines refreshAction, which
 * fetches one page of the followed or square feed. A HEADER request starts from an empty cursor
 * and replaces the adapter contents, while a FOOTER request continues from the stored next cursor
 * and appends.
 */
package com.quadabex.fellow.ui.feed

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

class PostListViewModel : BaseViewModel() {
    /**
     * Assigned by the fragment in onViewCreated; the request callbacks read it and would throw if
     * it were still unassigned.
     */
    lateinit var adapter: PostListAdapter
    var isFollow: Boolean = false
    var next: MutableLiveData<String> = MutableLiveData("")

    val refreshAction =
        RequestAction<RefreshDirection, ResBody<DataList<Post>>>(
            {
                val offsetNext = if (it == RefreshDirection.HEADER) "" else next.value
                if (isFollow) {
                    ApiService.api.followedFeeds(offsetNext)
                } else {
                    ApiService.api.squareFeeds(offsetNext)
                }.compose(RxSchedulers.ioMain()).observeOn(AndroidSchedulers.mainThread())
                    .doOnError { adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED) }
                    .doOnNext { body ->
                        if (it == RefreshDirection.HEADER) {
                            // Cleared only when the response arrives, so the old list stays
                            // visible during the request.
                            adapter.clear()
                        }
                        body.data?.list?.let { list -> adapter.addList(ArrayList(list)) }
                        // An absent cursor is stored as empty, and the adapter's load-more state
                        // is then set from that cursor value.
                        next.value = body.data?.next ?: ""
                        adapter.setLoadMoreState(next.value)
                    }
            },
            disposable
        ).apply {
            toastError = true
        }
}
