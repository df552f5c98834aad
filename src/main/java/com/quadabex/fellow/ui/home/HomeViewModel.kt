/*
 * Holds the home screen's data. Banners and channels are LiveData seeded from CacheManager, and
 * services, users and posts are cursor-paged lists written straight into list adapters. Each
 * RequestAction wraps an ApiService call routed through RxSchedulers.ioMain and registered with
 * the shared disposable. In the paged actions, a HEADER refresh sends an empty cursor and clears
 * the adapter, while any other direction resumes from the stored cursor. Each response's next
 * value is saved and passed to the adapter's load-more state.
 */
package com.quadabex.fellow.ui.home

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.ext.or
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.DataBannerList
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.PostListAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

class HomeViewModel : BaseViewModel() {

    /**
     * Starting from cached values gives the screen data before refreshBannerAction or
     * refreshChannelAction completes. Both actions write fresh data to the LiveData and to the
     * cache.
     */
    var banner = MutableLiveData<DataBannerList>(CacheManager.getBanners())
    var channels = MutableLiveData<List<Channel>>(CacheManager.getChannels())
    /**
     * There is one paging cursor per list. Each starts as "", and the success paths store only
     * non-null values (a null next becomes ""); the !! reads in the actions depend on this.
     */
    val next = MutableLiveData("")
    val usersNext = MutableLiveData("")
    val postNext = MutableLiveData("")

    /**
     * Reading one of these before it is assigned throws UninitializedPropertyAccessException, so
     * each adapter must be set before its paged action runs.
     */
    lateinit var serviceAdapter: ServiceListAdapter
    lateinit var userAdapter: UserListAdapter
    lateinit var postAdapter: PostListAdapter

    /**
     * These filters are read when a request is built by the services and users searches, so a
     * change affects only later requests.
     */
    var sort: String = ""
    var keyword: String = ""
    var gender: String = ""
    var isUserActive = false
    var fromLive = false

    val refreshBannerAction = RequestAction<Unit, Unit>({
        ApiService.api.banners()
            .compose(RxSchedulers.ioMain())
            .map {
                banner.value = it.data
                CacheManager.setBanners(it.data)
            }
    }, disposable)

    val refreshChannelAction = RequestAction<Unit, Unit>({
        ApiService.api.channels()
            .compose(RxSchedulers.ioMain())
            .map {
                // A missing list is published and cached as empty rather than null.
                val list = it.data?.list ?: arrayListOf()
                channels.value = list
                CacheManager.setChannels(list)
            }
    }, disposable)
    val refreshServicesAction = RequestAction<RefreshDirection, ResBody<DataList<Service>>>({ direction ->
        // A header refresh starts again from the first page
        val next = if (direction == RefreshDirection.HEADER) "" else this.next.value
        val location = CacheManager.currentLocation()
        ApiService.api.services(next!!, keyword, gender, sort, location.first, location.second, fromLive)
            .compose(RxSchedulers.ioMain())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // On failure the footer is forced to COMPLETED. The cursor stays unchanged, so a
                // later non-header refresh asks for the same page again.
                serviceAdapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
            }
            .doOnNext {
                if (direction == RefreshDirection.HEADER) {
                    serviceAdapter.clear()
                }
                // Example: a FOOTER refresh with next "p2" requests with "p2" and appends a copy
                // of the returned items. If the response's next is null, the stored cursor becomes
                // "".
                it.data?.list?.let { list -> serviceAdapter.addList(ArrayList(list)) }
                this.next.value = it.data?.next ?: ""
                serviceAdapter.setLoadMoreState(this.next.value!!)
            }
    }, disposable).apply { toastError = true }

    val refreshUsersAction = RequestAction<RefreshDirection, ResBody<DataList<User>>>({ direction ->
        val next = if (direction == RefreshDirection.HEADER) "" else usersNext.value
        val location = CacheManager.currentLocation()
        ApiService.api.searchUser(next!!, keyword, gender, sort.or("consume"), location.first, location.second, fromLive)
            .compose(RxSchedulers.ioMain())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                userAdapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
            }
            .doOnNext {
                if (direction == RefreshDirection.HEADER) {
                    userAdapter.clear()
                }
                it.data?.list?.let { list -> userAdapter.addList(ArrayList(list)) }
                this.usersNext.value = it.data?.next ?: ""
                userAdapter.setLoadMoreState(this.usersNext.value!!)
            }
    }, disposable).apply { toastError = true }

    val refreshPostsAction = RequestAction<RefreshDirection, ResBody<DataList<Post>>>({ direction ->
        val next = if (direction == RefreshDirection.HEADER) "" else postNext.value
        ApiService.api.squareFeeds(next!!)
            .compose(RxSchedulers.ioMain())
            .doOnError {
                // Unlike services and users, a failed post load rebuilds the load-more state from
                // the unchanged cursor instead of forcing COMPLETED.
                postAdapter.setLoadMoreState(postNext.value!!)
            }
            .doOnNext {
                if (direction == RefreshDirection.HEADER) {
                    postAdapter.clear()
                }
                it.data?.list?.let { list -> postAdapter.addList(ArrayList(list)) }
                this.postNext.value = it.data?.next ?: ""
                postAdapter.setLoadMoreState(this.postNext.value!!)
            }
    }, disposable).apply { toastError = true }

}
