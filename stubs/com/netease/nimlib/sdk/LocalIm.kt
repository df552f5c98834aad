// Part of the stand-in for the NetEase NIM SDK (not an SDK class): the in-process IM service behind
// NIMClient, in place of the NetEase cloud and the SDK's local database. Every account lives in this
// process: a message sent by the logged-in account is kept as Out in the sender's session and as In
// in each receiver's session (P2P: the peer's account; Team: every member LocalTeams keeps). Observers
// hear the logged-in account's events, and future callbacks run, on the main thread. What reaches an
// account while it is logged out (messages, custom notifications sent to it) is handed to it as
// received at its next login, as the SDK hands over offline messages.
package com.netease.nimlib.sdk

import android.os.Handler
import android.os.Looper
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.LocalMessage
import com.netease.nimlib.sdk.msg.model.LocalRecentContact
import com.netease.nimlib.sdk.msg.model.MessageReceipt
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification
import java.util.concurrent.CopyOnWriteArrayList

object LocalIm {
    /** Response codes as the SDK gives them to RequestCallback.onFailed. */
    const val CODE_UNLOGIN = 1000
    const val CODE_NOT_FOUND = 404

    /** One account's messages (oldest first) and sessions. */
    private class Box {
        val messages = ArrayList<LocalMessage>()
        val recents = LinkedHashMap<String, LocalRecentContact>()
        var chatting: String? = null
        var chattingType: SessionTypeEnum? = null

        /** Per session: messages up to this time have been read. */
        val readUpTo = HashMap<String, Long>()

        /** What came while logged out, for the next login. */
        val offline = ArrayList<LocalMessage>()
        val offlineNotifications = ArrayList<CustomNotification>()
    }

    private val boxes = HashMap<String, Box>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** The logged-in account, null before login. */
    @Volatile
    var account: String? = null
        private set

    val status: StatusCode get() = if (account != null) StatusCode.LOGINED else StatusCode.UNLOGIN

    private val receiveObservers = CopyOnWriteArrayList<Observer<List<IMMessage>>>()
    private val recentObservers = CopyOnWriteArrayList<Observer<List<RecentContact>>>()
    private val recentDeletedObservers = CopyOnWriteArrayList<Observer<RecentContact>>()
    private val statusObservers = CopyOnWriteArrayList<Observer<IMMessage>>()
    private val revokeObservers = CopyOnWriteArrayList<Observer<RevokeMsgNotification>>()
    private val customObservers = CopyOnWriteArrayList<Observer<CustomNotification>>()
    /**
     * Observers registered through observeMessageReceipt are added to this list, but nothing in
     * this object posts to it, so they never fire. In the SDK they hear the read receipts that a
     * peer sends.
     */
    private val receiptObservers = CopyOnWriteArrayList<Observer<List<MessageReceipt>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> service(clazz: Class<T>): T = when (clazz) {
        AuthService::class.java -> Auth
        MsgService::class.java -> Msg
        // Any other service class, such as a team service the SDK would hand out, throws here
        // instead of returning a service.
        MsgServiceObserve::class.java -> Observe
        else -> throw IllegalArgumentException("the NIM stand-in has no ${clazz.name}")
    } as T

    // ---- the other side of a conversation: for tests, and for the REST stand-in ----

    /**
     * Sends [msg] as [from] (a peer answering the logged-in account, or the server on a user's
     * behalf); it succeeds at once. The sender's own client hears of it as of any message.
     */
    fun sendAs(from: String, msg: IMMessage) {
        val m = msg as LocalMessage
        m.fromAccount = from
        m.status = MsgStatusEnum.success
        val delivered = synchronized(this) { store(from, m) }
        announce(from, m, delivered)
        if (from == account) post(receiveObservers, listOf<IMMessage>(m))
    }

    /** Revokes [msg] as [by]; the logged-in account hears of it when it had a copy. */
    fun revokeAs(by: String, msg: IMMessage) {
        val me = account
        val mine = synchronized(this) { removeEverywhere(msg.uuid, me) }.second ?: return
        post(revokeObservers, RevokeMsgNotification(mine, by))
        queryRecent(me!!, mine.sessionId, mine.sessionType)?.let { post(recentObservers, listOf<RecentContact>(it)) }
    }

    /** Hands [notification] to the logged-in account's custom-notification observers. */
    fun notifyCustom(notification: CustomNotification) = post(customObservers, notification)

    /** Hands [notification] to account [to]: now if it is logged in, else at its next login. */
    fun notifyCustom(to: String, notification: CustomNotification) {
        val now = synchronized(this) { (to == account).also { if (!it) box(to).offlineNotifications.add(notification) } }
        if (now) notifyCustom(notification)
    }

    /** Forgets every account, message and team, and logs out. */
    fun reset() = synchronized(this) {
        boxes.clear()
        LocalTeams.reset()
        account = null
    }

    // ---- store ----

    private fun box(account: String) = boxes.getOrPut(account) { Box() }

    private fun key(id: String, type: SessionTypeEnum) = "${type.name}/$id"

    private fun recent(box: Box, id: String, type: SessionTypeEnum) =
        box.recents.getOrPut(key(id, type)) { LocalRecentContact(id, type) }

    private fun inSession(m: IMMessage, id: String, type: SessionTypeEnum) =
        m.sessionId == id && m.sessionType == type

    /** Puts the sender's copy and the receivers' copies in place; returns the receivers' copies. */
    private fun store(from: String, m: LocalMessage): List<Pair<String, LocalMessage>> {
        val own = box(from)
        own.messages.removeAll { it.uuid == m.uuid }
        own.messages.add(m)
        recent(own, m.sessionId, m.sessionType).setLast(m)
        val receivers = when (m.sessionType) {
            SessionTypeEnum.Team -> LocalTeams.members(m.sessionId).filter { it != from }
            else -> listOf(m.sessionId).filter { it != from }
        }
        return receivers.map { to ->
            val copy = m.copyFor(if (m.sessionType == SessionTypeEnum.Team) m.sessionId else from)
            val box = box(to)
            box.messages.removeAll { it.uuid == copy.uuid }
            box.messages.add(copy)
            val contact = recent(box, copy.sessionId, copy.sessionType)
            contact.setLast(copy)
            if (to != account) box.offline.add(copy)
            if (!(box.chatting == copy.sessionId && box.chattingType == copy.sessionType)) {
                contact.unreadCount = contact.unreadCount + 1
            } else {
                box.readUpTo[key(copy.sessionId, copy.sessionType)] = copy.time
            }
            to to copy
        }
    }

    /** Tells the logged-in account what concerns it after a message was stored. */
    private fun announce(from: String, m: LocalMessage, delivered: List<Pair<String, LocalMessage>>) {
        val me = account ?: return
        if (from == me) {
            post(statusObservers, m)
            queryRecent(me, m.sessionId, m.sessionType)?.let { post(recentObservers, listOf<RecentContact>(it)) }
        }
        delivered.filter { it.first == me }.forEach { (_, copy) ->
            post(receiveObservers, listOf<IMMessage>(copy))
            main.post { StatusBarNotifier.onReceived(copy) }
            queryRecent(me, copy.sessionId, copy.sessionType)?.let { post(recentObservers, listOf<RecentContact>(it)) }
        }
    }

    private fun queryRecent(account: String, id: String, type: SessionTypeEnum): RecentContact? =
        synchronized(this) { boxes[account]?.recents?.get(key(id, type)) }

    /** After messages left a session, its last message is the newest one still there. */
    private fun refreshLast(box: Box, id: String, type: SessionTypeEnum) {
        val contact = box.recents[key(id, type)] ?: return
        val last = box.messages.lastOrNull { inSession(it, id, type) }
        contact.setLast(last)
    }

    /**
     * Takes the message out of every account's store; returns whether any copy was found and the
     * copy [me] had.
     */
    private fun removeEverywhere(uuid: String, me: String?): Pair<Boolean, LocalMessage?> {
        var found = false
        var mine: LocalMessage? = null
        boxes.forEach { (owner, box) ->
            val gone = box.messages.filter { it.uuid == uuid }
            if (gone.isEmpty()) return@forEach
            found = true
            box.messages.removeAll(gone)
            gone.forEach { copy ->
                val contact = box.recents[key(copy.sessionId, copy.sessionType)]
                if (contact != null && copy.direct == MsgDirectionEnum.In && contact.unreadCount > 0
                    && copy.time > (box.readUpTo[key(copy.sessionId, copy.sessionType)] ?: 0L)) {
                    contact.unreadCount = contact.unreadCount - 1
                }
                refreshLast(box, copy.sessionId, copy.sessionType)
                if (owner == me) mine = copy
            }
        }
        return Pair(found, mine)
    }

    private fun <T> post(observers: List<Observer<T>>, value: T) {
        if (observers.isEmpty()) return
        main.post { observers.forEach { it.onEvent(value) } }
    }

    private fun run(block: () -> Unit) {
        main.post(block)
    }

    /** The result of a call, handed to the callback on the main thread whichever comes last. */
    private class Future<T> : InvocationFuture<T> {
        private var callback: RequestCallback<T>? = null
        private var done = false
        private var code = 200
        private var value: T? = null

        override fun setCallback(callback: RequestCallback<T>?) {
            synchronized(this) {
                this.callback = callback
                if (!done) return
            }
            deliver()
        }

        fun complete(code: Int, value: T?) {
            synchronized(this) {
                done = true
                this.code = code
                this.value = value
                if (callback == null) return
            }
            deliver()
        }

        @Suppress("UNCHECKED_CAST")
        private fun deliver() {
            val cb = callback ?: return
            if (code == 200) cb.onSuccess(value as T) else cb.onFailed(code)
        }
    }

    private fun <T> finished(code: Int, value: T? = null): InvocationFuture<T> {
        val future = Future<T>()
        run { future.complete(code, value) }
        return future
    }

    // ---- services ----

    private object Auth : AuthService {
        override fun login(info: LoginInfo): InvocationFuture<LoginInfo> {
            val id = info.account
            // Only a null or empty account fails, with 302. The token in LoginInfo is never read,
            // so any token logs in, whereas the SDK checks the account and token with the NetEase
            // server.
            if (id.isNullOrEmpty()) return finished(302)
            val (messages, notifications) = synchronized(LocalIm) {
                val box = box(id)
                account = id
                // Only what is still there: a revoked message is gone.
                val kept = box.offline.filter { m -> box.messages.any { it === m } }
                (kept to box.offlineNotifications.toList()).also { box.offline.clear(); box.offlineNotifications.clear() }
            }
            if (messages.isNotEmpty()) post(receiveObservers, messages)
            notifications.forEach { notifyCustom(it) }
            return finished(200, info)
        }

        override fun logout() {
            account = null
        }
    }

    private object Msg : MsgService {
        override fun sendMessage(msg: IMMessage, resend: Boolean): InvocationFuture<Void> {
            val m = msg as LocalMessage
            val from = account
            if (from == null) {
                m.status = MsgStatusEnum.fail
                return finished(CODE_UNLOGIN)
            }
            if (m.sessionType == SessionTypeEnum.Team) {
                val code = LocalTeams.sendCode(m.sessionId, from)
                if (code != 200) {
                    m.status = MsgStatusEnum.fail
                    return finished(code)
                }
            }
            m.fromAccount = from
            m.direct = MsgDirectionEnum.Out
            m.status = MsgStatusEnum.sending
            if (!resend) m.time = System.currentTimeMillis()
            val delivered = synchronized(LocalIm) { store(from, m) }
            val future = Future<Void>()
            run {
                m.status = MsgStatusEnum.success
                announce(from, m, delivered)
                future.complete(200, null)
            }
            return future
        }

        override fun revokeMessage(msg: IMMessage): InvocationFuture<Void> {
            val me = account ?: return finished(CODE_UNLOGIN)
            val found = synchronized(LocalIm) { removeEverywhere(msg.uuid, me) }
            if (!found.first) return finished(CODE_NOT_FOUND)
            queryRecent(me, msg.sessionId, msg.sessionType)?.let { post(recentObservers, listOf<RecentContact>(it)) }
            return finished(200)
        }

        override fun updateIMMessage(msg: IMMessage) {
            val me = account ?: return
            synchronized(LocalIm) {
                val box = box(me)
                val i = box.messages.indexOfFirst { it.uuid == msg.uuid }
                if (i >= 0 && box.messages[i] !== msg) {
                    box.messages[i].apply {
                        content = msg.content
                        status = msg.status
                        localExtension = msg.localExtension
                        remoteExtension = msg.remoteExtension
                    }
                }
            }
        }

        override fun deleteChattingHistory(msg: IMMessage) {
            val me = account ?: return
            synchronized(LocalIm) {
                val box = box(me)
                if (box.messages.removeAll { it.uuid == msg.uuid }) {
                    refreshLast(box, msg.sessionId, msg.sessionType)
                }
            }
        }

        override fun clearChattingHistory(account: String, sessionType: SessionTypeEnum) {
            val me = LocalIm.account ?: return
            synchronized(LocalIm) {
                val box = box(me)
                box.messages.removeAll { inSession(it, account, sessionType) }
                refreshLast(box, account, sessionType)
            }
        }

        override fun queryMessageListExBlock(
            anchor: IMMessage,
            direction: QueryDirectionEnum,
            limit: Int,
            asc: Boolean
        ): List<IMMessage> {
            val me = account ?: return emptyList()
            val picked = synchronized(LocalIm) {
                val session = box(me).messages.filter { inSession(it, anchor.sessionId, anchor.sessionType) }
                val i = session.indexOfFirst { it.uuid == anchor.uuid }
                val time = if (anchor.time == 0L) Long.MAX_VALUE else anchor.time
                if (direction == QueryDirectionEnum.QUERY_OLD) {
                    (if (i >= 0) session.subList(0, i) else session.filter { it.time <= time }).takeLast(limit)
                } else {
                    (if (i >= 0) session.subList(i + 1, session.size) else session.filter { it.time >= time }).take(limit)
                }
            }
            return if (asc) picked else picked.reversed()
        }

        override fun queryMessageListByUuidBlock(uuids: List<String>): List<IMMessage> {
            val me = account ?: return emptyList()
            return synchronized(LocalIm) { box(me).messages.filter { it.uuid in uuids } }
        }

        override fun queryLastMessage(account: String, sessionType: SessionTypeEnum): IMMessage? {
            val me = LocalIm.account ?: return null
            return synchronized(LocalIm) { box(me).messages.lastOrNull { inSession(it, account, sessionType) } }
        }

        override fun queryRecentContactsBlock(): List<RecentContact> {
            val me = account ?: return emptyList()
            return synchronized(LocalIm) { box(me).recents.values.sortedByDescending { it.time } }
        }

        override fun queryRecentContact(contactId: String, sessionType: SessionTypeEnum): RecentContact? {
            val me = account ?: return null
            return queryRecent(me, contactId, sessionType)
        }

        override fun deleteRecentContact2(account: String, sessionType: SessionTypeEnum) {
            val me = LocalIm.account ?: return
            val removed = synchronized(LocalIm) { box(me).recents.remove(key(account, sessionType)) }
            removed?.let { post(recentDeletedObservers, it as RecentContact) }
        }

        override fun updateRecentAndNotify(recent: RecentContact) {
            val me = account ?: return
            val stored = synchronized(LocalIm) {
                box(me).recents[key(recent.contactId, recent.sessionType)]?.also {
                    if (it !== recent) {
                        it.extension = recent.extension
                        it.tag = recent.tag
                    }
                }
            } ?: return
            post(recentObservers, listOf<RecentContact>(stored))
        }

        override fun clearUnreadCount(account: String, sessionType: SessionTypeEnum) {
            val me = LocalIm.account ?: return
            val contact = synchronized(LocalIm) {
                val box = box(me)
                box.readUpTo[key(account, sessionType)] = System.currentTimeMillis()
                box.recents[key(account, sessionType)]?.takeIf { it.unreadCount > 0 }?.also { it.unreadCount = 0 }
            } ?: return
            post(recentObservers, listOf<RecentContact>(contact))
        }

        override fun getTotalUnreadCount(): Int {
            val me = account ?: return 0
            return synchronized(LocalIm) { box(me).recents.values.sumOf { it.unreadCount } }
        }

        override fun setChattingAccount(account: String, sessionType: SessionTypeEnum) {
            val me = LocalIm.account ?: return
            synchronized(LocalIm) {
                val box = box(me)
                box.chatting = account.takeIf { it != MsgService.MSG_CHATTING_ACCOUNT_NONE }
                box.chattingType = sessionType
            }
            if (account != MsgService.MSG_CHATTING_ACCOUNT_NONE && account != MsgService.MSG_CHATTING_ACCOUNT_ALL) {
                clearUnreadCount(account, sessionType)
            }
        }

        override fun sendMessageReceipt(sessionId: String, message: IMMessage): InvocationFuture<Void> {
            val me = account ?: return finished(CODE_UNLOGIN)
            if (message.sessionType != SessionTypeEnum.P2P) return finished(200)
            synchronized(LocalIm) {
                boxes[sessionId]?.messages?.forEach {
                    if (inSession(it, me, SessionTypeEnum.P2P) && it.direct == MsgDirectionEnum.Out && it.time <= message.time) {
                        it.isRemoteRead = true
                    }
                }
            }
            // Only the peer hears of it; the peer is never the logged-in account here.
            return finished(200)
        }
    }

    private object Observe : MsgServiceObserve {
        private fun <T> toggle(list: MutableList<Observer<T>>, observer: Observer<T>, register: Boolean) {
            if (register) {
                if (!list.contains(observer)) list.add(observer)
            } else {
                list.remove(observer)
            }
        }

        override fun observeReceiveMessage(observer: Observer<List<IMMessage>>, register: Boolean) =
            toggle(receiveObservers, observer, register)

        override fun observeRecentContact(observer: Observer<List<RecentContact>>, register: Boolean) =
            toggle(recentObservers, observer, register)

        override fun observeRecentContactDeleted(observer: Observer<RecentContact>, register: Boolean) =
            toggle(recentDeletedObservers, observer, register)

        override fun observeMsgStatus(observer: Observer<IMMessage>, register: Boolean) =
            toggle(statusObservers, observer, register)

        override fun observeRevokeMessage(observer: Observer<RevokeMsgNotification>, register: Boolean) =
            toggle(revokeObservers, observer, register)

        override fun observeCustomNotification(observer: Observer<CustomNotification>, register: Boolean) =
            toggle(customObservers, observer, register)

        override fun observeMessageReceipt(observer: Observer<List<MessageReceipt>>, register: Boolean) =
            toggle(receiptObservers, observer, register)
    }
}
