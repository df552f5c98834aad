/*
 * Holds one RequestAction per server call of a user's detail screen, each building an ApiService
 * request for userId, switching threads through RxSchedulers and sharing the base class's
 * disposable. The executors read userId, adapter and next when an action runs, not when it is
 * built, so userId must be set before any action starts. Posts page with a cursor: the next value
 * from each response is kept in next and sent with the following non-HEADER request. Results flow
 * straight into the adapter when one is attached; with a null adapter the data is only returned.
 */
package com.quadabex.fellow.ui.user

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.InfoResponse
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.ShareObject
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.Logger
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

class UserDetailViewModel : BaseViewModel() {
    /**
     * Read anew on each request, so changing it redirects later calls; an empty value is sent as
     * it stands.
     */
    var userId: String = ""
    val refreshUserAction: RequestAction<Unit, User>
    var adapter: UserDetailActivity.UserDetailAdapter? = null
    val refreshServicesAction: RequestAction<Unit, Unit>
    var next = MutableLiveData("")
    val refreshPostsAction: RequestAction<RefreshDirection, ResBody<DataList<Post>>>
    val userShareAction: RequestAction<String, ShareObject>
    val followAction: RequestAction<Boolean, Boolean>
    val blockUserAction: RequestAction<Boolean, Boolean>
    val checkTodayPostCountAction: RequestAction<String, ResBody<InfoResponse>>

    init {
        refreshUserAction = RequestAction<Unit, User>(executor = {
            ApiService.api.userDetail(userId).compose(RxSchedulers.ioMain()).map { it.data as User }.doOnError {
                Logger.e(this, it.toString())
            }
        }, disposable = disposable).apply {
            toastError = true
        }
        refreshServicesAction = RequestAction(executor = {
            ApiService.api.userServices(userId, "", 3).compose(RxSchedulers.ioMain()).map {
                // A response without data leaves the adapter's services unchanged, and the result
                // is mapped to Unit either way.
                it.data?.let {
                    adapter?.replaceServices(it)
                }
                Unit
            }
        }, disposable)
        // HEADER sends an empty cursor to fetch the first page; any other direction sends the
        // stored cursor, with a null LiveData value falling back to empty.
        refreshPostsAction = RequestAction<RefreshDirection, ResBody<DataList<Post>>>(executor = { refreshDirection ->
            ApiService.api.userFeeds(userId, if (refreshDirection == RefreshDirection.HEADER) "" else next.value ?: "")
                    .compose(RxSchedulers.ioMain())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { adapter?.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED) }
                    .doOnNext {
                        it.data?.let { adapter?.refreshPosts(it, refreshDirection) }
                        // A response with no data or no next resets the cursor to empty, so the
                        // next non-HEADER request sends an empty cursor.
                        next.value = it.data?.next ?: ""
                        // The adapter receives the cursor string itself and derives its load-more
                        // state from it.
                        adapter?.setLoadMoreState(next.value)
                    }
        }, disposable).apply { toastError = true }
        userShareAction = RequestAction(executor = {
            ApiService.api.userShare(userId).compose(RxSchedulers.ioMapMain())
        }, disposable = disposable)
        followAction = RequestAction(executor = { like ->
            ApiService.api.followUser(userId, mapOf("like" to like)).compose(RxSchedulers.ioMapMain()).map { like }
        }, disposable)
        blockUserAction = RequestAction(executor = { block ->
            ApiService.api.blockUser(userId, mapOf("block" to block)).compose(RxSchedulers.ioMapMain()).map { block }
        }, disposable)
        checkTodayPostCountAction = RequestAction(executor = {
            ApiService.api.checkTodayPostCount().compose(RxSchedulers.ioMain())
        }, disposable)
    }
}
