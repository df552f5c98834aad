/*
 * Extends the base chat-room view model for the liver side, so isLiver() is true. After a
 * successful session bind it polls the room tick endpoint every ten seconds and passes the
 * returned messages to LiveCenter. Each call-list reload diffs the users now in REQUEST status
 * against the previous reload, keeps the unseen ones in unreadRequestUIDs and notifies
 * liveListener. It also keeps pending PK invites and sends the PK relay room id to LiveCenter.
 */
package com.quadabex.fellow.ui.live.fragment

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

open class ChatRoomLiveViewModel(roomId: String) : ChatRoomBaseViewModel(roomId) {

    private val isLiver: Boolean = true

    override fun isLiver(): Boolean = isLiver

    override fun bindSession(listener: ChatRoomViewModelListener): Boolean {
        val result = super.bindSession(listener)
        if (result) {
            // Polling starts only when the base bind succeeded. The timer goes into
            // sessionDisposable, so it ends when that container is disposed.
            sessionDisposable?.add(
                Observable.interval(10, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { tickIfNeeded() }
            )
            // interval emits its first tick only after ten seconds, so this fetches once right
            // away.
            tickIfNeeded()
        }
        return result
    }

    val liveListener: ChatRoomLiveViewModelListener?
        get() = listener as? ChatRoomLiveViewModelListener

    var liveStartTimestamp: Long = System.currentTimeMillis()

    var firstConnect: Boolean = false

    /**
     * Passes the tick's message list to LiveCenter. Errors are ignored, and the next timer tick
     * calls again.
     */
    private fun tickIfNeeded() {
        ApiService.api.roomTick(roomId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                LiveCenter.onNewMessageList(it.list)
            }, {
            })
    }

    /**
     * sids of users whose call status was REQUEST at the previous call-list reload. The next
     * reload diffs against this set.
     */
    var lastCallRequestUIDs: Set<Int> = setOf()

    /**
     * Requests the liver has not cleared yet. A user leaves this set on clearUnreadRequests or
     * once they stop requesting.
     */
    var unreadRequestUIDs: Set<Int> = setOf()

    var pkInviteMessages: ArrayList<MessagePKInvite> = arrayListOf()

    override fun onNewPKInvite(invite: MessagePKInvite) {
        // Expired or invalid invites are pruned first. The listener is told before the new invite
        // is appended, so during the callback the list holds only older invites.
        pkInviteMessages.removeAll { !it.isValid() }
        listener?.onNewPKInvite(invite)
        pkInviteMessages.add(invite)
    }

    override fun onCancelPKInvite(invite: MessagePKInvite) {
        pkInviteMessages.removeAll { it.id == invite.id }
    }

    override fun reloadPK(s: RoomSession) {
        super.reloadPK(s)
        LiveCenter.updateRelayChannelId(s.pk?.screen?.relay_room_id)
    }

    override fun reloadSeatQueue(s: RoomSession) {
        super.reloadSeatQueue(s)
    }

    override fun reloadCallList(s: RoomSession) {
        super.reloadCallList(s)

        // A null call list counts as no requests, so every previous request is treated as removed.
        val requestUsers = s.call_list?.filter {
            it.status == RoomLineStatus.REQUEST.value
        } ?: listOf()
        val uids = requestUsers.mapNotNull {
            it.user?.sid
        }.toSet()
        val unreadNew = uids.subtract(lastCallRequestUIDs)
        val unreadRemove = lastCallRequestUIDs.subtract(uids)
        // Example: last {1,2} and now {2,3} give new {3}, removed {1}, and unread {2,3} if 2 was
        // unread.
        unreadRequestUIDs = unreadRequestUIDs.union(unreadNew).subtract(unreadRemove)
        liveListener?.onReloadUnreadRequest()
        lastCallRequestUIDs = uids
        if (unreadNew.isNotEmpty()) {
            liveListener?.onNewCallRequest()
        }

        // Drop RTC state of newly requesting users that are already offline
        unreadNew.forEach { sid ->
            val rtcStatus = LiveCenter.getRtcStatus(sid)
            // A null status skips cleanup; only an explicit online == false removes the RTC user.
            if (rtcStatus?.online == false) {
                LiveCenter.cleanOfflineUser(rtcStatus.rtcUID)
            }
        }
    }

    /**
     * Empties the unread set and redraws. The next call-list reload adds only newly arrived
     * requests.
     */
    fun clearUnreadRequests() {
        unreadRequestUIDs = setOf()
        liveListener?.onReloadUnreadRequest()
    }

}
