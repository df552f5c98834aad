/*
 * Holds the chat state of one live room: it subscribes to LiveCenter's event streams, keeps its
 * own message list and red-packet list, and passes each change to a ChatRoomViewModelListener.
 * bindSession sets up the subscriptions once per instance. checkActiveRoom gates every event, and
 * it shuts the model down for good once LiveCenter's current room no longer matches roomId.
 * restore replays the cached state to a listener that was just attached. Subclasses supply isLiver
 * and override the open hooks, and dispose keeps the subscriptions running while the model is
 * floating.
 */
package com.quadabex.fellow.ui.live.fragment

import android.util.Log
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.MessageRevoke
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

abstract class ChatRoomBaseViewModel(val roomId: String) {
    companion object {
        /**
         * Keyed by each instance's uuid. Entries are removed in checkActiveRoom and dispose, and
         * any entries left after a non-floating dispose are logged as an error.
         */
        val activeVMLifecycle = mutableMapOf<String, String>()
    }

    /**
     * When true, dispose keeps the subscriptions alive, and onKickedOut shows a toast instead of
     * telling the listener.
     */
    var isFloating = false
    var fromRestore = false
    var listener: ChatRoomViewModelListener? = null
    var sessionDisposable: CompositeDisposable? = null
    /**
     * Changed in place by the message handlers, and the listener receives this same list object
     * with every update.
     */
    var messages: MutableList<MessageEntity> = mutableListOf()
    /**
     * Replaced as a whole on each successful fetch, never edited in place.
     */
    var packets: MutableList<DataPacket> = mutableListOf()
    val uuid = UUID.randomUUID().toString()
    /**
     * Seat-queue uids from the previous reloadSeatQueue, used to detect newcomers.
     */
    var lastSeatQueueUIDs: Set<Int> = setOf()
    /**
     * Once this is cleared by checkActiveRoom, nothing sets it back, so the instance stops
     * handling events permanently.
     */
    private var isActive = true

    /**
     * Compared with LiveCenter.isMeLiving, so only the model whose role matches the current user
     * handles events.
     */
    abstract fun isLiver(): Boolean

    /**
     * The listener is always replaced, but a second call returns false without adding
     * subscriptions again or refetching packets. Re-binding after floating therefore only swaps
     * the listener.
     */
    open fun bindSession(listener: ChatRoomViewModelListener) : Boolean {
        this.listener = listener
        if (sessionDisposable != null) {
            return false
        }
        sessionDisposable = CompositeDisposable().apply {
            // Null sessions are dropped, and checkActiveRoom is checked again for every emission.
            add(LiveCenter.sessionUpdateStream.onMain().subscribe { (session, field) ->
                if (session != null && checkActiveRoom()) {
                    reloadSession(session, field)
                }
            })
            // Each stream is handled on the main thread, and the check runs per event, so a stale
            // model tears itself down on the first event after the room changes.
            add(LiveCenter.rtmMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onNewMessage(it) })
            add(LiveCenter.inviteMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onNewInvite(it) })
            add(LiveCenter.barrageMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onNewBarrageMessage(it) })
            add(LiveCenter.revokeMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) revokeMessage(it) })
            add(LiveCenter.historyMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { (list, flag) -> if (checkActiveRoom()) onHistoryMessages(list, flag) })
            add(LiveCenter.kickMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onKickedOut(it) })
            add(LiveCenter.roomUpdateStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) reloadRoom(it) })
            add(LiveCenter.pkInviteMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onNewPKInvite(it) })
            add(LiveCenter.pkCancelMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onCancelPKInvite(it) })
            add(LiveCenter.pkAgainMessageStream.observeOn(AndroidSchedulers.mainThread()).subscribe { if (checkActiveRoom()) onPKAgain(it) })
        }
        // This must run after sessionDisposable is assigned, because refreshPackets adds its
        // request to it and skips the request entirely while it is null.
        refreshPackets()
        return true
    }

    /**
     * Fetches the room's red packets on IO and delivers them on main. The request is tied to
     * sessionDisposable, so it is dropped when the model is unbound or disposed, and failures are
     * only printed.
     */
    fun refreshPackets() {
        sessionDisposable?.add(ApiService.api.getPackets(roomId).compose(RxSchedulers.ioMapMain()).subscribe({ packets ->
            this.packets = packets.list.toMutableList()
            listener?.onReloadRedBags(this.packets)
        }, {
            it.printStackTrace()
        }))
    }

    /**
     * Replays cached messages, clears any red bags already shown so the listener sees an empty
     * list until the refetch returns, then pushes the current room and the full session.
     */
    fun restore() {
        listener?.onReloadMessages(messages)
        if (packets.isNotEmpty()) {
            packets = mutableListOf()
            listener?.onReloadRedBags(packets)
        }
        refreshPackets()
        LiveCenter.currentRoom?.let {
            listener?.reloadRoom(it)
        }
        LiveCenter.currentRoomSession?.let {
            reloadSession(it, LiveSessionUpdates.ALL)
        }
    }

    /**
     * Suppose this model is for room "A" and LiveCenter switches to "B": the model leaves the
     * registry, disposes, and returns false from then on. If the room matches but isLiver()
     * differs from isMeLiving(), the event is skipped and the model stays active.
     */
    fun checkActiveRoom(): Boolean {
        if (!isActive) {
            return false
        }
        // The current room has changed: this view model is stale, release it for good
        if (LiveCenter.currentRoom?.id != roomId) {
            activeVMLifecycle.remove(uuid)
            isActive = false
            dispose()
            return false
        }
        return isLiver() == LiveCenter.isMeLiving()
    }

    /**
     * field carries a set of flags, and each flagged part is forwarded in this fixed order.
     * restore passes ALL.
     */
    open fun reloadSession(session: RoomSession, field: LiveSessionUpdates) {
        if (field.hasField(LiveSessionUpdates.Field.MUTE)) {
            reloadMute(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.FINISHED)) {
            reloadFinished(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.VISIT_ONLINE_COUNT)) {
            reloadVisitOnlineCount(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.FAVORITE)) {
            reloadRoomFavorite()
        }
        if (field.hasField(LiveSessionUpdates.Field.ANNOUNCEMENT)) {
            reloadRoomAnnouncement()
        }
        if (field.hasField(LiveSessionUpdates.Field.ENABLE_CALL)) {
            reloadEnableCall(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.PLAYING_USER)) {
            reloadPlayingUser(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.CALL_LIST)) {
            reloadCallList(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.PLAY_MODE)) {
            reloadPlayMode(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.SEAT_LIST)) {
            reloadSeats(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.SEAT_QUEUE)) {
            reloadSeatQueue(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.QUEUE_TYPES)) {
            reloadQueueTypes(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.ROLE_LIST)) {
            reloadRoleList(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.TOP_RANKS)) {
            reloadTopRanks(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.RANK)) {
            reloadRank(session)
        }
        if (field.hasField(LiveSessionUpdates.Field.PK)) {
            reloadPK(session)
        }
    }

    open fun onNewMessage(msg: MessageEntity) {
        messages.add(msg)
        listener?.onNewMessage(msg, messages)
        // A message tagged red_packet means the packet list may have changed, so it is fetched
        // again.
        if (msg.tags?.contains("red_packet") == true) {
            refreshPackets()
        }
    }

    open fun onNewInvite(msg: MessageEntity) {}

    open fun onPKAgain(msg: MessageEntity) {
        listener?.onPKAgain(msg)
    }

    open fun onNewPKInvite(invite: MessagePKInvite) {}
    open fun onCancelPKInvite(invite: MessagePKInvite) {}

    /**
     * Matching stops at the first criterion present: id, then type ("all" clears everything), then
     * user_id. If none is set, nothing is removed, but the listener is still notified.
     */
    open fun revokeMessage(revoke: MessageRevoke) {
        if (revoke.id != null) {
            messages.removeAll { it.id == revoke.id }
        } else if (!revoke.type.isNullOrEmpty()) {
            if (revoke.type == "all") {
                messages.clear()
            } else {
                messages.removeAll { it.type == revoke.type }
            }
        } else if (!revoke.user_id.isNullOrEmpty()) {
            messages.removeAll { it.from?.id == revoke.user_id }
        }
        listener?.revokeMessage(revoke, messages)
    }

    open fun onKickedOut(reason: String) {
        // An empty reason falls back to a built-in default text.
        val msg = reason.ifEmpty { "您已被踢出房间" }
        // A floating liver receives no feedback here. A floating viewer is shown the error and
        // leaves the floating window.
        if (isFloating) {
            if (!isLiver()) {
                ToastUtil.showError(msg)
                LiveCenter.leaveFloat()
            }
        } else {
            listener?.onKickedOut(msg)
        }
    }

    /**
     * History replaces the cache entirely, and the listener receives both the incoming list and
     * the cached list.
     */
    open fun onHistoryMessages(list: List<MessageEntity>, playGift: Boolean) {
        messages.clear()
        messages.addAll(list)
        listener?.onHistoryMessages(list, playGift, messages)
    }

    open fun onNewBarrageMessage(msg: MessageEntity) {
        listener?.onNewBarrageMessage(msg)
    }

    open fun reloadRoom(r: Room) {
        listener?.reloadRoom(r)
    }

    open fun reloadRoomFavorite(fromRoom: Boolean = false) {
        listener?.reloadRoomFavorite(fromRoom)
    }

    open fun reloadFinished(s: RoomSession) {
        // True only when the session is live again and stale "finish" messages were dropped
        var finish = false
        if (!s.finished) {
            if (messages.any { it.type == "finish" }) {
                messages.removeAll { it.type == "finish" }
                finish = true
            }
        }
        listener?.reloadFinished(s, finish)
    }

    open fun reloadRank(s: RoomSession) {
        listener?.reloadRank(s)
    }

    open fun reloadPK(s: RoomSession) {
        listener?.reloadPK(s)
        // Only a PK screen with target_mute true yields a device uid. Any missing pk, screen or
        // user passes null.
        val uid = if (s.pk?.screen?.target_mute == true) {
            s.pk?.screen?.user?.device_uid
        } else {
            null
        }
        LiveCenter.muteRemoteRtcID(uid)
    }

    open fun reloadTopRanks(s: RoomSession) {
        listener?.reloadTopRanks(s)
    }

    open fun reloadRoleList(s: RoomSession) {
        listener?.reloadRoleList(s)
    }

    open fun reloadMute(s: RoomSession) {
        listener?.reloadMute(s)
    }

    open fun reloadRoomAnnouncement() {
        listener?.reloadRoomAnnouncement()
    }

    open fun reloadVisitOnlineCount(s: RoomSession) {
        listener?.reloadVisitOnlineCount(s)
    }

    open fun reloadEnableCall(s: RoomSession) {
        listener?.reloadEnableCall(s)
    }

    open fun reloadSeats(s: RoomSession) {
        listener?.reloadSeats(s)
    }

    open fun reloadPlayingUser(s: RoomSession) {
        listener?.reloadPlayingUser(s)
    }

    open fun reloadPlayMode(s: RoomSession) {
        listener?.reloadPlayMode(s)
    }

    open fun reloadCallList(s: RoomSession) {
        listener?.reloadCallList(s)
    }

    open fun reloadSeatQueue(s: RoomSession) {
        listener?.reloadSeatQueue(s)
        // A null queue counts as empty. Example: the last set is {1,2} and the new set is {2,3}; 3
        // is new, so onNewSeatQueue fires. A new set of {1} fires nothing, because leaving the
        // queue is not reported.
        val newuids = s.seat_queue?.mapNotNull { it.user?.uid }?.toSet() ?: setOf()
        if (!lastSeatQueueUIDs.containsAll(newuids)) {
            listener?.onNewSeatQueue()
        }
        lastSeatQueueUIDs = newuids
    }

    open fun reloadQueueTypes(s: RoomSession) {
        listener?.reloadQueueTypes(s)
    }

    /**
     * The listener is always cleared. While floating, the subscriptions and the registry entry
     * stay in place, so events are still handled and messages still build up for a later restore.
     */
    fun dispose() {
        listener = null
        if (!isFloating) {
            sessionDisposable?.dispose()
            sessionDisposable = null
            activeVMLifecycle.remove(uuid)
            if (activeVMLifecycle.isNotEmpty()) {
                Log.e("####", activeVMLifecycle.toString())
            }
        }
    }
}
