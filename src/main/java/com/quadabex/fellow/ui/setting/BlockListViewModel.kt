/*
 * Holds the paging cursor and the two requests behind the block list screen. blockListAction
 * fetches a page and writes it into the adapter, and cancelBlockAction unblocks a user and drops
 * that row. The activity assigns the adapter, and both requests share the base disposable.
 */
package com.quadabex.fellow.ui.setting

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class BlockListViewModel : BaseViewModel() {
    /**
     * Assigned by the activity; a response arriving before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: BlockListActivity.BlockAdapter
    var mNext: String? = null

    /**
     * A header load sends a null cursor to start over, while a footer load continues from mNext.
     */
    val blockListAction = RequestAction<RefreshDirection, DataList<User>>({ direction ->
        ApiService.api
                .blockList(if (direction == RefreshDirection.HEADER) null else mNext)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext { dataList ->
                    adapter.addList(ArrayList(dataList.list), direction == RefreshDirection.HEADER)
                    // Stores the cursor for the next footer load and passes it to the adapter's
                    // load-more state.
                    mNext = dataList.next
                    adapter.setLoadMoreState(mNext)
                }
    }, disposable)

    val cancelBlockAction = RequestAction<String, Any>({ userId ->
        ApiService.api
                .blockUser(userId, mapOf("block" to false))
                .compose(RxSchedulers.ioMapMain())
                .doOnNext {
                    // Finds the row by user id; -1 means it is already gone, so nothing is
                    // removed.
                    val position = adapter.dataList.indexOfFirst { (it as User).id == userId }
                    if (position != -1) {
                        adapter.remove(position)
                    }
                }
    }, disposable)
}
