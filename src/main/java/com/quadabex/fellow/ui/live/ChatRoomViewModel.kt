/*
 * Drives room switching in the live chat room. The shown room lives in current. A finished drag
 * goes through onDraggingFinish, which picks a preferred room id, records the room being left in
 * historyRoomIds and calls loadNext. loadNext either uses initRoom once or starts the roomNext
 * request, and that request writes its answer into current. loadState gives the UI loading flags
 * and an error or empty-result message, and the three send actions post to whichever room current
 * holds.
 */
package com.quadabex.fellow.ui.live

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomNext
import com.quadabex.fellow.model.SendMessageResult
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * 聊天室逻辑处理
 *
 */
class ChatRoomViewModel : BaseViewModel() {

    /**
     * 刚进入聊天室，从初始参数中获取的聊天室信息，在第一次加载时使用后置空
     */
    var initRoom: Room? = null

    var isBroadcaster = false // 是否为主播身份,默认为观众身份

    /**
     * 当前房间加载状态：true -> loading, false -> already loaded
     */
    var loadState: BehaviorSubject<Pair<Boolean, String>> = BehaviorSubject.createDefault(Pair(false, ""))

    var current: MutableLiveData<Room> = MutableLiveData(null)

    var next: Room? = null

    /**
     * 标记，如果为true，表示正在拖拽，进行拖拽手势操作是这个值为true，
     * 可以区分用户手势拖动切换房间和手指点击控件产生的手势
     */
    var isDragging = false
        set(value) {
            field = value
            // Only the start of a drag reports loading. The end is reported by loadNext, by the
            // request, or by onDraggingFinish when the drag is cancelled.
            if (value)
                loadState.onNext(Pair(true, ""))
        }

    var historyRoomIds: MutableList<String> = mutableListOf<String>()

    /**
     * 指定接下来要请求的房间ID，
     */
    var preferRoomId: String? = null

    /**
     * 向左拖拽产生的指定请求房间id
     */
    var leftRoomId: String? = null

    /**
     * 向右拖拽产生的指定请求房间id
     */
    var rightRoomId: String? = null

    /**
     * Sends the preferred id together with the whole history. The loading flag goes up on
     * subscribe and comes down on error with the error text. On completion it comes down with an
     * empty message if a room is set, otherwise with the no-more-recommendations text. Each
     * response clears preferRoomId, so a preference is used only once.
     */
    private val nextRoomAction = RequestAction<String?, RoomNext>({ preferRoomID: String? ->
        ApiService.api.roomNext(
            mapOf(
                Pair("prefer", preferRoomID),
                Pair("history", historyRoomIds)
            )
        )
            .compose(RxSchedulers.ioMapMain())
            .doOnSubscribe { loadState.onNext(Pair(true, "")) }
            .doOnError { e -> loadState.onNext(Pair(false, e.toString())) }
            .doOnComplete { loadState.onNext(Pair(false, current.value?.let { "" } ?: "暂无更多推荐")) }
            .doOnNext { next ->
                preferRoomId = null
                current.value = next.next
                if (!next.closed.isNullOrEmpty()) {
                }
            }
    }, disposable)

    /**
     * Each send action targets the current room id, or an empty id when no room is set.
     */
    val sendBarrageMessageAction: RequestAction<String, SendMessageResult> =
        RequestAction<String, SendMessageResult>({ text: String ->
            ApiService.api.sendRoomBarrage(
                current.value?.id ?: "", mapOf(Pair("text", text))
            ).compose(RxSchedulers.ioMapMain())
        }, disposable)

    val sendMessageAction: RequestAction<String, SendMessageResult> =
        RequestAction<String, SendMessageResult>({ text: String ->
            ApiService.api.sendRoomMessage(
                current.value?.id ?: "", mapOf(Pair("text", text))
            ).compose(RxSchedulers.ioMapMain())
        }, disposable)

    val sendImageMessageAction: RequestAction<String, SendMessageResult> =
        RequestAction<String, SendMessageResult>({ image: String ->
            ApiService.api.sendRoomMessage(
                current.value?.id ?: "", mapOf(Pair("image", image))
            ).compose(RxSchedulers.ioMapMain())
        }, disposable)

    fun onKickedFromLiving() {
        isBroadcaster = false
        // Reassigning the same room makes LiveData notify observers again, so the UI redraws with
        // the viewer role.
        current.value = current.value
    }

    /**
     * On first entry with an initRoom, that room is shown without a request and initRoom is
     * cleared, so a later call falls through to the request.
     */
    fun loadNext() {
        if (current.value == null) {
            initRoom?.let {
                this.current.value = initRoom
                loadState.onNext(Pair(false, ""))
                initRoom = null
            } ?: nextRoomAction.start(preferRoomId)
        } else if (next == null) {
            // Clearing the room first means that if the response carries no next room, completion
            // finds current null and reports no more recommendations.
            current.value = null
            nextRoomAction.start(preferRoomId)
        }
    }

    fun onDraggingFinish(cancel: Boolean, toRight: Boolean) {
        isDragging = false
        if (!cancel) {
            preferRoomId = if (toRight) rightRoomId else leftRoomId

            // Moves the room being left to the end of the history without duplicates; for example,
            // [a, b] leaving a becomes [b, a].
            current.value?.id?.let { id ->
                historyRoomIds.removeAll { it == id }
                historyRoomIds.add(id)
            }

            // The room being left becomes the target of a drag in the opposite direction, so
            // dragging back returns to it.
            if (toRight) {
                leftRoomId = current.value?.id
                rightRoomId = null
            } else {
                rightRoomId = current.value?.id
                leftRoomId = null
            }
            loadNext()
        } else {
            // A cancelled drag only closes the loading state opened by isDragging.
            loadState.onNext(Pair(false, ""))
        }
    }
}
