package com.quadabex.fellow.nim

import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.OnCustomNotificationEvent
import com.quadabex.fellow.OnMessageSendResultEvent
import com.quadabex.fellow.OnReceiveMessageEvent
import com.quadabex.fellow.OnRevokeMessageEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Conversation
import com.quadabex.fellow.model.NimEntry
import com.quadabex.fellow.model.NimUser
import com.quadabex.fellow.model.PushModel
import com.quadabex.fellow.model.toMap
import com.quadabex.fellow.model.toNimGroup
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.universal.UniversalNotification
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.NotificationUtil
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * The app's side of the NIM IM: logs the cached user in, sends and queries chat messages, and keeps
 * the conversation list and its unread total as LiveData. Messages carry the sender ("from_user"),
 * the peer ("to_user") or the group ("group") in their remote extension, which the chat screens read.
 */
object NimLib {
    private const val PAGE_SIZE = 20

    /** Newest (and stuck) first; null until first loaded. */
    val conversations = MutableLiveData<List<Conversation>>()

    /** Unread messages of the chats that are not muted. */
    val unreadCount = MutableLiveData<Int>(0)

    var notiSummary = true
        private set
    var pushEnabled = true
        private set

    private var observing = false

    internal val msgService: MsgService
        get() = NIMClient.getService(MsgService::class.java)

    private val receiveObserver = Observer<List<IMMessage>> { messages ->
        markFlags(messages)
        EventBus.getDefault().post(OnReceiveMessageEvent(messages))
    }

    private val recentObserver = Observer<List<RecentContact>> {
        reloadConversations()
    }

    private val revokeObserver = Observer<RevokeMsgNotification> {
        EventBus.getDefault().post(OnRevokeMessageEvent(it.message))
        reloadConversations()
    }

    private val customObserver = Observer<CustomNotification> {
        EventBus.getDefault().post(OnCustomNotificationEvent(it))
        // A push (PushModel JSON) carries a site-wide notification, or else is shown in the status bar.
        val push = try { GsonUtil.fromJsonNullable(it.content, PushModel::class.java) } catch (e: Exception) { null }
        push?.let { p ->
            p.universal?.let { universal -> UniversalNotification.onUniversal(universal) }
                ?: NotificationUtil.showNotification(BBApplication.instance, p)
        }
    }

    /**
     * Registers the observers once and logs the cached user in when not logged in yet. Safe to call
     * from every chat screen.
     */
    fun init() {
        if (!observing) {
            observing = true
            val observe = NIMClient.getService(MsgServiceObserve::class.java)
            observe.observeReceiveMessage(receiveObserver, true)
            observe.observeRecentContact(recentObserver, true)
            observe.observeRevokeMessage(revokeObserver, true)
            observe.observeCustomNotification(customObserver, true)
        }
        if (NIMClient.getStatus() != StatusCode.LOGINED) {
            CacheManager.getUser()?.let {
                NIMClient.getService(AuthService::class.java)
                    .login(LoginInfo(it.im_id, it.im_token))
                    .setCallback(object : RequestCallback<LoginInfo> {
                        override fun onSuccess(param: LoginInfo?) {
                            reloadConversations()
                            // The notices follow the user's stored settings from the login on, as 消息提醒 sets them.
                            CacheManager.refreshUserSettings { s -> updateNimConfig(s.noti_summary, s.push_enabled) }
                        }

                        override fun onFailed(code: Int) {}

                        override fun onException(exception: Throwable?) {}
                    })
            }
        } else {
            reloadConversationIfNeeded(false)
        }
    }

    /** Ends the IM session on logout, so the next login starts with its own conversations and the default notices. */
    fun logout() {
        NIMClient.getService(AuthService::class.java).logout()
        updateNimConfig(true, true)
        conversations.value = emptyList()
        unreadCount.value = 0
    }

    /** The IM's status-bar notices follow them: none with push off, no message text without the summary. */
    fun updateNimConfig(notiSummary: Boolean, pushEnabled: Boolean) {
        this.notiSummary = notiSummary
        this.pushEnabled = pushEnabled
        NIMClient.toggleNotification(pushEnabled)
        NIMClient.updateStatusBarNotificationConfig(BBApplication.instance.statusBarConfig.apply { hideContent = !notiSummary })
    }

    /** Reads the recent contacts again, each with its last message. */
    internal fun reloadConversations() {
        val list = msgService.queryRecentContactsBlock().map { contact ->
            Conversation(contact).apply {
                latestMessage = contact.recentMessageId?.let {
                    msgService.queryMessageListByUuidBlock(listOf(it)).firstOrNull()
                }
            }
        }.sortedByDescending { it.sortValue }
        val unread = list.sumOf { it.unreadNotify }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            conversations.value = list
            unreadCount.value = unread
        } else {
            conversations.postValue(list)
            unreadCount.postValue(unread)
        }
    }

    /** Flags the sessions of incoming messages that @ the user (groups) or carry a red packet. */
    private fun markFlags(messages: List<IMMessage>) {
        val myImId = CacheManager.getImId()
        messages.forEach { message ->
            val ext = message.remoteExtension ?: return@forEach
            val at = message.sessionType == SessionTypeEnum.Team && (ext["at"] as? List<*>)?.contains(myImId) == true
            val packet = ext["red_packet"] != null
            if (!at && !packet) return@forEach
            val contact = getContact(message.sessionId, message.sessionType) ?: return@forEach
            contact.extension = HashMap(contact.extension ?: emptyMap()).apply {
                if (at) put("at", true)
                if (packet) put("packet", true)
            }
            msgService.updateRecentAndNotify(contact)
        }
    }

    fun getContact(contactId: String, sessionType: SessionTypeEnum): RecentContact? =
        msgService.queryRecentContact(contactId, sessionType)

    /**
     * Drops the session from the list; clearHistory also deletes its messages. notify reloads the
     * list right away.
     */
    fun deleteRecentContact(contactId: String, sessionType: SessionTypeEnum, notify: Boolean, clearHistory: Boolean = false) {
        msgService.deleteRecentContact2(contactId, sessionType)
        if (clearHistory) {
            msgService.clearChattingHistory(contactId, sessionType)
        }
        if (notify) {
            reloadConversations()
        }
    }

    /**
     * The chat a message belongs to, from its remote extension: the other user for one-to-one
     * messages, the group for group messages; null when the extension names neither.
     */
    fun getUserMap(message: IMMessage): NimEntry? {
        val ext = message.remoteExtension ?: return null
        val isTeam = message.sessionType == SessionTypeEnum.Team
        val user = if (isTeam) null else (ext[if (message.direct == MsgDirectionEnum.In) "from_user" else "to_user"] as? HashMap<*, *>)?.toNimUser()
        val group = (ext["group"] as? HashMap<*, *>)?.toNimGroup()
        if (user == null && group == null) return null
        return NimEntry(user, group)
    }

    private fun remoteExtension(mine: NimUser, entry: NimEntry, ext: Map<String, Any?>? = null): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["from_user"] = mine.toMap()
        entry.user?.let { map["to_user"] = it.toMap() }
        entry.group?.let { map["group"] = it.toMap() }
        ext?.let { map.putAll(it) }
        return map
    }

    fun sendTxt(contactId: String, text: String, mine: NimUser, entry: NimEntry, ext: Map<String, Any?>? = null): IMMessage {
        val message = MessageBuilder.createTextMessage(contactId, entry.sessionType, text)
        message.remoteExtension = remoteExtension(mine, entry, ext)
        sendMessage(message, false)
        return message
    }

    fun sendImage(contactId: String, path: String, mine: NimUser, entry: NimEntry): IMMessage {
        val message = MessageBuilder.createImageMessage(contactId, entry.sessionType, File(path), null)
        message.remoteExtension = remoteExtension(mine, entry)
        sendMessage(message, false)
        return message
    }

    /** Null when the file is missing. */
    fun sendVideo(contactId: String, path: String, mine: NimUser, entry: NimEntry): IMMessage? {
        val file = File(path)
        if (!file.exists()) return null
        var duration = 0L
        var width = 0
        var height = 0
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        val message = MessageBuilder.createVideoMessage(contactId, entry.sessionType, file, duration, width, height, null)
        message.remoteExtension = remoteExtension(mine, entry)
        sendMessage(message, false)
        return message
    }

    /** length in milliseconds. */
    fun sendAudio(contactId: String, file: File, length: Long, mine: NimUser, entry: NimEntry): IMMessage {
        val message = MessageBuilder.createAudioMessage(contactId, entry.sessionType, file, length)
        message.remoteExtension = remoteExtension(mine, entry)
        sendMessage(message, false)
        return message
    }

    /** The result is posted as OnMessageSendResultEvent (code 200 on success). */
    fun sendMessage(message: IMMessage, resend: Boolean) {
        msgService.sendMessage(message, resend).setCallback(object : RequestCallback<Void> {
            override fun onSuccess(param: Void?) {
                EventBus.getDefault().post(OnMessageSendResultEvent(200, null, message))
            }

            override fun onFailed(code: Int) {
                EventBus.getDefault().post(OnMessageSendResultEvent(code, null, message))
            }

            override fun onException(exception: Throwable?) {
                EventBus.getDefault().post(OnMessageSendResultEvent(-1, exception, message))
            }
        })
    }

    /** One page of the messages older than anchor, newest first. */
    fun getMessageList(anchor: IMMessage): List<IMMessage> =
        msgService.queryMessageListExBlock(anchor, QueryDirectionEnum.QUERY_OLD, PAGE_SIZE, false)

    fun deleteMessage(message: IMMessage) {
        msgService.deleteChattingHistory(message)
        reloadConversations()
    }

    fun updateMessage(message: IMMessage) {
        msgService.updateIMMessage(message)
    }

    /**
     * callback gets null on success, otherwise the error to show. A revoked message is then
     * announced as OnRevokeMessageEvent; removeMember also removes its sender from the group.
     */
    fun revokeMessage(message: IMMessage, callback: (String?) -> Unit, removeMember: Boolean = false) {
        msgService.revokeMessage(message).setCallback(object : RequestCallback<Void> {
            override fun onSuccess(param: Void?) {
                callback(null)
                EventBus.getDefault().post(OnRevokeMessageEvent(message))
                reloadConversations()
                if (removeMember) {
                    removeSender(message)
                }
            }

            override fun onFailed(code: Int) {
                callback("撤回失败($code)")
            }

            override fun onException(exception: Throwable?) {
                callback(exception?.message ?: "撤回失败")
            }
        })
    }

    private fun removeSender(message: IMMessage) {
        val groupId = ((message.remoteExtension?.get("group") as? HashMap<*, *>)?.get("id")) as? String
        val userId = message.fromUser()?.id
        if (groupId.isNullOrEmpty() || userId.isNullOrEmpty()) return
        ApiService.api.kickMember(groupId, userId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({}, {})
    }
}
