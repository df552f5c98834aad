// Stand-in for the Agora RTM 1.x messaging SDK (io.agora.rtm), not served: only the members this app
// calls. There is no cloud here: channels live in this process (RtmChannelHub), and a message sent
// to a channel reaches every other joined channel object of that id, as the service would.
package io.agora.rtm

import android.content.Context

/** Result of an asynchronous call; here every call answers at once on the caller's thread. */
interface ResultCallback<T> {
    fun onSuccess(responseInfo: T)

    fun onFailure(errorInfo: ErrorInfo)
}

class ErrorInfo(val errorCode: Int, val errorDescription: String = "") {
    override fun toString(): String = "ErrorInfo{errorCode=$errorCode, errorDescription='$errorDescription'}"
}

open class RtmMessage internal constructor(var text: String = "") {
    override fun toString(): String = text
}

class RtmImageMessage internal constructor() : RtmMessage()

class RtmFileMessage internal constructor() : RtmMessage()

class RtmChannelMember(val userId: String, val channelId: String)

class RtmChannelAttribute(var key: String = "", var value: String = "") {
    var lastUpdateUserId: String = ""
    var lastUpdateTs: Long = 0
}

interface RtmChannelListener {
    fun onMemberCountUpdated(i: Int)

    fun onAttributesUpdated(list: List<RtmChannelAttribute>)

    fun onMessageReceived(rtmMessage: RtmMessage?, rtmChannelMember: RtmChannelMember?)

    fun onImageMessageReceived(rtmImageMessage: RtmImageMessage, rtmChannelMember: RtmChannelMember)

    fun onFileMessageReceived(rtmFileMessage: RtmFileMessage, rtmChannelMember: RtmChannelMember)

    fun onMemberJoined(rtmChannelMember: RtmChannelMember)

    fun onMemberLeft(rtmChannelMember: RtmChannelMember)
}

interface RtmClientListener {
    /** state: 1 disconnected, 2 connecting, 3 connected, 4 reconnecting, 5 aborted. */
    fun onConnectionStateChanged(state: Int, reason: Int)

    fun onMessageReceived(rtmMessage: RtmMessage?, peerId: String?)
}

object RtmStatusCode {
    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_CHANGE_REASON_LOGIN = 1
    const val CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2
    const val CONNECTION_CHANGE_REASON_LOGOUT = 8

    const val LOGIN_ERR_INVALID_ARGUMENT = 3
    const val LOGIN_ERR_ALREADY_LOGIN = 8
    const val JOIN_CHANNEL_ERR_ALREADY_JOINED = 4
    const val JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN = 102
    const val LEAVE_CHANNEL_ERR_NOT_IN_CHANNEL = 5
    const val CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL = 5
    const val CHANNEL_MESSAGE_ERR_USER_NOT_LOGGED_IN = 102
    const val LOGOUT_ERR_USER_NOT_LOGGED_IN = 102
}

class RtmClient private constructor(private val listener: RtmClientListener?) {
    @Volatile
    internal var userId: String? = null
        private set

    companion object {
        /** The app id is taken as given; no service checks it here. */
        @JvmStatic
        fun createInstance(context: Context, appId: String, listener: RtmClientListener?): RtmClient {
            return RtmClient(listener)
        }
    }

    fun login(token: String?, userId: String, callback: ResultCallback<Void?>?) {
        if (userId.isEmpty()) {
            callback?.onFailure(ErrorInfo(RtmStatusCode.LOGIN_ERR_INVALID_ARGUMENT, "invalid user id"))
            return
        }
        if (this.userId != null) {
            callback?.onFailure(ErrorInfo(RtmStatusCode.LOGIN_ERR_ALREADY_LOGIN, "already logged in"))
            return
        }
        listener?.onConnectionStateChanged(RtmStatusCode.CONNECTION_STATE_CONNECTING, RtmStatusCode.CONNECTION_CHANGE_REASON_LOGIN)
        this.userId = userId
        listener?.onConnectionStateChanged(RtmStatusCode.CONNECTION_STATE_CONNECTED, RtmStatusCode.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
        callback?.onSuccess(null)
    }

    /** Logging out leaves every channel this client joined. */
    fun logout(callback: ResultCallback<Void?>?) {
        if (userId == null) {
            callback?.onFailure(ErrorInfo(RtmStatusCode.LOGOUT_ERR_USER_NOT_LOGGED_IN, "not logged in"))
            return
        }
        RtmChannelHub.leaveAll(this)
        userId = null
        listener?.onConnectionStateChanged(RtmStatusCode.CONNECTION_STATE_DISCONNECTED, RtmStatusCode.CONNECTION_CHANGE_REASON_LOGOUT)
        callback?.onSuccess(null)
    }

    fun createChannel(channelId: String, listener: RtmChannelListener?): RtmChannel {
        return RtmChannel(this, channelId, listener)
    }

    fun createMessage(text: String): RtmMessage = RtmMessage(text)
}

class RtmChannel internal constructor(
    internal val client: RtmClient,
    val id: String,
    internal val listener: RtmChannelListener?
) {
    @Volatile
    internal var joined = false

    internal var memberUserId: String = ""

    fun join(callback: ResultCallback<Void?>?) {
        val userId = client.userId
        when {
            userId == null -> callback?.onFailure(ErrorInfo(RtmStatusCode.JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN, "not logged in"))
            joined -> callback?.onFailure(ErrorInfo(RtmStatusCode.JOIN_CHANNEL_ERR_ALREADY_JOINED, "already joined"))
            else -> {
                memberUserId = userId
                RtmChannelHub.join(this)
                callback?.onSuccess(null)
            }
        }
    }

    fun leave(callback: ResultCallback<Void?>?) {
        if (!joined) {
            callback?.onFailure(ErrorInfo(RtmStatusCode.LEAVE_CHANNEL_ERR_NOT_IN_CHANNEL, "not in channel"))
            return
        }
        RtmChannelHub.leave(this)
        callback?.onSuccess(null)
    }

    /** Reaches the other members of the channel; as with the service, the sender gets no copy. */
    fun sendMessage(message: RtmMessage, callback: ResultCallback<Void?>?) {
        when {
            client.userId == null -> callback?.onFailure(ErrorInfo(RtmStatusCode.CHANNEL_MESSAGE_ERR_USER_NOT_LOGGED_IN, "not logged in"))
            !joined -> callback?.onFailure(ErrorInfo(RtmStatusCode.CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL, "not in channel"))
            else -> {
                RtmChannelHub.deliver(id, message.text, memberUserId, this)
                callback?.onSuccess(null)
            }
        }
    }

    fun release() {
        if (joined) RtmChannelHub.leave(this)
    }
}

/**
 * The process-wide registry of joined channels that stands in for the RTM service. [broadcast] is
 * the entry point for the REST stand-in (same process): it puts a message into a channel as the
 * server would, from a non-numeric sender id.
 */
object RtmChannelHub {
    const val SERVER_USER_ID = "server"

    private val channels = LinkedHashMap<String, MutableList<RtmChannel>>()

    /**
     * Sends [text] to every joined channel object of [channelId], but those of [fromUserId] when a
     * member sends it; returns how many got it.
     */
    fun broadcast(channelId: String, text: String, fromUserId: String = SERVER_USER_ID): Int {
        return deliver(channelId, text, fromUserId, null)
    }

    /** User ids of the members of [channelId], once each. */
    fun members(channelId: String): List<String> = synchronized(this) {
        channels[channelId].orEmpty().map { it.memberUserId }.distinct()
    }

    internal fun join(channel: RtmChannel) {
        val others = synchronized(this) {
            val list = channels.getOrPut(channel.id) { ArrayList() }
            val others = ArrayList(list)
            list.add(channel)
            channel.joined = true
            others
        }
        val member = RtmChannelMember(channel.memberUserId, channel.id)
        others.forEach {
            it.listener?.onMemberJoined(member)
            it.listener?.onMemberCountUpdated(others.size + 1)
        }
    }

    internal fun leave(channel: RtmChannel) {
        val others = synchronized(this) {
            val list = channels[channel.id] ?: return
            list.remove(channel)
            channel.joined = false
            if (list.isEmpty()) channels.remove(channel.id)
            ArrayList(list)
        }
        val member = RtmChannelMember(channel.memberUserId, channel.id)
        others.forEach {
            it.listener?.onMemberLeft(member)
            it.listener?.onMemberCountUpdated(others.size)
        }
    }

    internal fun leaveAll(client: RtmClient) {
        val mine = synchronized(this) { channels.values.flatten().filter { it.client === client } }
        mine.forEach { leave(it) }
    }

    internal fun deliver(channelId: String, text: String, fromUserId: String, sender: RtmChannel?): Int {
        // Listeners run outside the lock, so they may send or leave in turn. A member gets no copy
        // of what it sent itself.
        val targets = synchronized(this) { channels[channelId].orEmpty().filter { it !== sender && it.memberUserId != fromUserId } }
        val member = RtmChannelMember(fromUserId, channelId)
        targets.forEach { it.listener?.onMessageReceived(RtmMessage(text), member) }
        return targets.size
    }
}
