/*
 * Holds the two requests behind the live room screen: one initializes a room, and one pages
 * through the room list. Each list page is written into an adapter that must be assigned before
 * the list request runs.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomStart
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class LiveViewModel :BaseViewModel(){
    lateinit var adapter: LiveFragment.RoomListAdapter
    val startAction = RequestAction<Unit, RoomStart>(
        { ApiService.api.initRoom().compose(RxSchedulers.ioMapMain()) }, disposable)

    // Paging cursor returned by the last room list request
    var mNext = ""
    val roomListAction = RequestAction<RefreshDirection, DataList<Room>>({
        // A HEADER refresh sends a null cursor to load from the start. Any other direction
        // continues from mNext.
        ApiService.api.roomList(if (it == RefreshDirection.HEADER) null else mNext)
            .compose(RxSchedulers.ioMapMain())
            .doOnError {adapter.setLoadMoreState(mNext)}
            .doOnNext { list ->
                adapter.addList(ArrayList(list.list), it == RefreshDirection.HEADER)
                // A missing next cursor becomes an empty string, and that value is then passed to
                // setLoadMoreState.
                mNext = list.next ?: ""
                adapter.setLoadMoreState(mNext)
            }
    }, disposable).apply { toastError = true }

}
