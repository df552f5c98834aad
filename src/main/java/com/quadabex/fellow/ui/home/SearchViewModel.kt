/*
 * Runs paginated searches for services, users or posts and pushes each page into the shared
 * searchAdapter. Each RequestAction receives a RefreshDirection: HEADER starts from an empty
 * cursor and replaces the list, and any other direction sends the cursor saved in nextData and
 * appends. All three actions read the same query fields keyword, gender, sort and fromLive, so
 * callers set those and assign searchAdapter before running an action. getRefreshAction chooses
 * the action that matches searchType.
 */
package com.quadabex.fellow.ui.home

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.ext.or
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SearchViewModel : BaseViewModel() {
    /**
     * Pagination cursor shared by all three actions; it starts empty, and after each page it holds
     * that page's next value, or empty when there is none. Because it is shared, switching
     * searchType needs a HEADER refresh first, or a footer load would send a cursor taken from the
     * other kind of result.
     */
    val nextData = MutableLiveData("")

    var fromLive: Boolean = false
    /**
     * Must be assigned before any action runs, since every response and error touches it; reading
     * it while unset throws.
     */
    lateinit var searchAdapter: SearchActivity.SearchAdapter
    var sort = ""
    var keyword = ""
    var gender = ""
    /**
     * No action handles History; getRefreshAction replaces it with Service.
     */
    var searchType: SearchType = SearchType.History

    val refreshServicesAction = RequestAction<RefreshDirection, ResBody<DataList<Service>>>({ direction ->
            val next = if (direction == RefreshDirection.HEADER) "" else nextData.value!!
            val location = CacheManager.currentLocation()
            ApiService.api.services(next,
                    keyword,
                    gender,
                    sort,
                    location.first,
                    location.second,
                    fromLive)
                    .compose(RxSchedulers.ioMain())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { searchAdapter.loadMoreModule.loadMoreComplete() }
                    .doOnNext {
                        if (direction == RefreshDirection.HEADER) {
                            // A header refresh replaces the rows and a footer refresh appends
                            // them; each item is tagged with SearchType.Service.
                            searchAdapter.setList(it.data!!.list.map { SearchWrapper(SearchType.Service, it) })
                        } else {
                            searchAdapter.addData(it.data!!.list.map { SearchWrapper(SearchType.Service, it) })
                        }
                        nextData.value = it.data?.next ?: ""
                        // Example: a first HEADER page with a non-empty next stores that cursor
                        // and completes the footer; a later page whose next is null or empty
                        // stores an empty string and turns load-more off, ending pagination.
                        if (it.data!!.next.isNullOrEmpty()) {
                            searchAdapter.loadMoreModule.isEnableLoadMore = false
                        } else {
                            searchAdapter.loadMoreModule.loadMoreComplete()
                        }
                    }
        }, disposable).apply {
        toastError = true
    }

    val refreshUsersAction = RequestAction<RefreshDirection, ResBody<DataList<User>>>({ direction ->
            val next = if (direction == RefreshDirection.HEADER) "" else nextData.value!!
            val location = CacheManager.currentLocation()
            // Same paging flow as refreshServicesAction; only the endpoint, the or("consume")
            // applied to sort and the SearchType.User tag differ.
            ApiService.api.searchUser(next,
                    keyword,
                    gender,
                    sort.or("consume"),
                    location.first,
                    location.second,
                    fromLive)
                    .compose(RxSchedulers.ioMain())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { searchAdapter.loadMoreModule.loadMoreComplete() }
                    .doOnNext {
                        if (direction == RefreshDirection.HEADER) {
                            searchAdapter.setList(it.data!!.list.map { SearchWrapper(SearchType.User, it) })
                        } else {
                            searchAdapter.addData(it.data!!.list.map { SearchWrapper(SearchType.User, it) })
                        }
                        nextData.value = it.data?.next ?: ""
                        if (it.data!!.next.isNullOrEmpty()) {
                            searchAdapter.loadMoreModule.isEnableLoadMore = false
                        } else {
                            searchAdapter.loadMoreModule.loadMoreComplete()
                        }
                    }
        }, disposable).apply {
        toastError = true
    }

    val refreshPostsAction = RequestAction<RefreshDirection, ResBody<DataList<Post>>>({ direction ->
            val next = if (direction == RefreshDirection.HEADER) "" else nextData.value!!
            val location = CacheManager.currentLocation()
            // Same paging flow against searchFeeds; this call takes no fromLive argument, and rows
            // are tagged SearchType.Post.
            ApiService.api.searchFeeds(next,
                    keyword,
                    sort,
                    gender,
                    location.first,
                    location.second)
                    .compose(RxSchedulers.ioMain())
                    .doOnError { searchAdapter.loadMoreModule.loadMoreComplete() }
                    .doOnNext {
                        if (direction == RefreshDirection.HEADER) {
                            searchAdapter.setList(it.data!!.list.map { SearchWrapper(SearchType.Post, it) })
                        } else {
                            searchAdapter.addData(it.data!!.list.map { SearchWrapper(SearchType.Post, it) })
                        }
                        nextData.value = it.data?.next ?: ""
                        if (it.data!!.next.isNullOrEmpty()) {
                            searchAdapter.loadMoreModule.isEnableLoadMore = false
                        } else {
                            searchAdapter.loadMoreModule.loadMoreComplete()
                        }
                    }
        }, disposable).apply {
        toastError = true
    }

    // Picks the action for the current search type; any other type falls back to services.
    fun getRefreshAction(): RequestAction<RefreshDirection, out ResBody<out DataList<out Parcelable>>> {
        // The out projections let one return type cover all three actions, whose payloads differ
        // in element type.
        val action = when (searchType) {
            SearchType.Service -> refreshServicesAction
            SearchType.User -> refreshUsersAction
            SearchType.Post -> refreshPostsAction
            else -> {
                // Writing Service back into searchType keeps later reads of searchType consistent
                // with the action returned.
                searchType = SearchType.Service
                refreshServicesAction
            }
        }
        return action
    }
}
