package com.quadabex.fellow.ui.live

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.LiveService
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.MessagePKMatch
import com.quadabex.fellow.model.MessageRevoke
import com.quadabex.fellow.model.MessageSprite
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.RoomStart
import com.quadabex.fellow.model.UniversalFloatMsg
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.fragment.ChatRoomBaseViewModel
import com.quadabex.fellow.ui.live.music.AudioMixingMgr
import com.quadabex.fellow.ui.universal.UniversalNotification
import com.quadabex.fellow.util.GsonUtil
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * The one live room the app is in: its room and session, the RTM channel that carries its messages,
 * the RTC channel that carries its voice, and the floating window that keeps it while no room
 * screen is open. Screens follow it through the streams below.
 */
object LiveCenter {
    private const val TAG = "LiveCenter"
    private const val AGORA_APP_ID = "YOUR_AGORA_APP_ID"

    var currentRoom: Room? = null
    var currentRoomSession: RoomSession? = null

    // Handed from CreateLiveActivity.start to its onCreate
    var stashedRoomStart: RoomStart? = null

    val audioMixingMgr: AudioMixingMgr by lazy(AudioMixingMgrFactory)

    // Room and message streams
    val sessionUpdateStream = PublishSubject.create<Pair<RoomSession?, LiveSessionUpdates>>()
    val roomUpdateStream = PublishSubject.create<Room>()
    val rtmMessageStream = PublishSubject.create<MessageEntity>()
    val historyMessageStream = PublishSubject.create<Pair<List<MessageEntity>, Boolean>>()
    val toastMessageStream = PublishSubject.create<String>()
    val deeplinkMessageStream = PublishSubject.create<String>()
    val barrageMessageStream = PublishSubject.create<MessageEntity>()
    val entranceMessageStream = PublishSubject.create<UniversalFloatMsg>()
    val floatMessageStream = PublishSubject.create<String>()
    val inviteMessageStream = PublishSubject.create<MessageEntity>()
    val kickMessageStream = PublishSubject.create<String>()
    val revokeMessageStream = PublishSubject.create<MessageRevoke>()
    val seatSpriteMessageStream = PublishSubject.create<MessageSprite>()
    val pkInviteMessageStream = PublishSubject.create<MessagePKInvite>()
    val pkCancelMessageStream = PublishSubject.create<MessagePKInvite>()
    val pkAgainMessageStream = PublishSubject.create<MessageEntity>()
    val pkMatchMessageStream = PublishSubject.create<MessagePKMatch>()

    // The floating window; room == null when there is none
    val floating: BehaviorSubject<LiveFloating> = BehaviorSubject.createDefault(LiveFloating())

    // RTC connection state: 1 disconnected, 2 connecting, 3 connected, 4 reconnecting, 5 failed
    val rtcConnectStateObserver: BehaviorSubject<Int> = BehaviorSubject.createDefault(Constants.CONNECTION_STATE_DISCONNECTED)
    val rtcConnectState: Int
        get() = rtcConnectStateObserver.value ?: Constants.CONNECTION_STATE_DISCONNECTED

    // Remote RTC users by uid, and (uid, volume) reports
    private val rtcUsers = LinkedHashMap<Int, RtcUserStatus>()
    val rtcUsersStream: BehaviorSubject<Map<Int, RtcUserStatus>> = BehaviorSubject.createDefault(mapOf())
    val rtcUserVolumeStream = PublishSubject.create<Pair<Int, Int>>()

    private var rtmClient: RtmClient? = null
    private var rtmLoginUID: String? = null
    private var rtmChannel: RtmChannel? = null

    private var rtcChannel: String? = null
    private var mutedRemoteUID: Int? = null
    private var relayChannelId: String? = null

    private val rtcEngine: RtcEngine by lazy {
        RtcEngine.create(BBApplication.instance, AGORA_APP_ID, rtcHandler).apply {
            setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            enableAudioVolumeIndication(500, 3, false)
        }
    }

    fun isMeLiving(): Boolean = currentRoomSession?.user?.isMine() == true

    fun isFloating(): Boolean = floating.value?.room != null

    fun isPKing(): Boolean = currentRoomSession?.pk?.isPKing() == true

    /**
     * Enters [room]: takes it as the current room, joins its RTM channel for messages and its RTC
     * channel for voice (as broadcaster when [isLiver]), then loads the room again from the server
     * and publishes it with its history. Another current room is left first.
     */
    fun join(room: Room, isLiver: Boolean) {
        if (currentRoom != null && currentRoom?.id != room.id) {
            leaveCurrentRoom()
        }
        currentRoom = room
        currentRoomSession = room.session
        Log.d(TAG, "join:${room.id} liver:$isLiver")

        loginRtm { joinRtmChannel(room.id) }
        joinRtc(room.session.channel_id ?: room.id, isLiver)
        startLiveService(room)

        ApiService.api.roomJoin(room.id)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ joined ->
                // The answer of a room left meanwhile is dropped.
                if (currentRoom?.id != room.id) return@subscribe
                currentRoom = joined
                currentRoomSession = joined.session
                roomUpdateStream.onNext(joined)
                sessionUpdateStream.onNext(joined.session to LiveSessionUpdates.ALL)
                historyMessageStream.onNext((joined.messages ?: listOf()) to true)
            }, {
                if (currentRoom?.id != room.id) return@subscribe
                Log.e(TAG, "join:${room.id}", it)
                historyMessageStream.onNext((room.messages ?: listOf()) to false)
                toastMessageStream.onNext(it.toString())
            })
    }

    /**
     * Leaves [room] when it is the current one, unless the floating window keeps it.
     */
    fun leave(room: Room) {
        if (currentRoom?.id != room.id) return
        if (floating.value?.room?.id == room.id) return
        leaveCurrentRoom()
    }

    fun leaveCurrentRoom() {
        val room = currentRoom
        Log.d(TAG, "leaveCurrentRoom:${room?.id}")
        clearFloat()?.vm?.dispose()
        leaveRtmChannel()
        leaveRtc()
        audioMixingMgr.release()
        if (room != null) {
            stopLiveService()
        }
        currentRoom = null
        currentRoomSession = null
    }

    /**
     * Keeps the current room alive in the floating window, with [vm] to restore the room screen.
     */
    fun leaveToFloating(vm: ChatRoomBaseViewModel) {
        val room = currentRoom ?: return
        vm.isFloating = true
        floating.onNext(LiveFloating(room, vm))
    }

    /**
     * Takes the floating window away and returns what it held; null when there was none.
     */
    fun clearFloat(): LiveFloating? {
        val current = floating.value
        if (current?.room == null) return null
        current.vm?.isFloating = false
        floating.onNext(LiveFloating())
        return current
    }

    /** Closes the floating window and leaves its room. */
    fun leaveFloat() {
        val current = clearFloat() ?: return
        current.vm?.dispose()
        leaveCurrentRoom()
    }

    /** Opens the room screen of the floating window again. */
    fun showFloating(context: Context) {
        val room = floating.value?.room ?: return
        ChatRoomActivity.start(context, room, isMeLiving())
    }

    /**
     * A viewer changing the mystery identity changes the RTC/RTM uid, so the room is left.
     */
    fun onMysteryChanged() {
        if (currentRoom == null || isMeLiving()) return
        if (isFloating()) leaveFloat() else leaveCurrentRoom()
    }

    fun onNewMessageList(list: List<MessageEntity>) {
        list.forEach { onNewMessage(it) }
    }

    /**
     * Routes one message of the room by its type: commands to their handlers, toast, kick,
     * invite, barrage and seat sprites to their streams, and displayable messages to the message
     * list (and the floating window while floating). Unknown types are dropped.
     */
    fun onNewMessage(message: MessageEntity) {
        message.checkTypes()
        message.universal?.let { UniversalNotification.onUniversal(it) }
        val type = LiveMessageType.from(message.type) ?: return
        when (type) {
            LiveMessageType.cmd_pk_invite, LiveMessageType.cmd_pk_cancel, LiveMessageType.cmd_pk_again,
            LiveMessageType.cmd_pk_match, LiveMessageType.cmd_revoke, LiveMessageType.cmdSession,
            LiveMessageType.cmdDeeplink -> onCommandMessage(message)
            LiveMessageType.toast -> toastMessageStream.onNext(message.text)
            LiveMessageType.kick -> {
                if (message.to?.isMineOrMystery() == true) kickMessageStream.onNext(message.text)
            }
            LiveMessageType.invite -> {
                if (message.to?.isMineOrMystery() == true) inviteMessageStream.onNext(message)
            }
            LiveMessageType.barrage -> barrageMessageStream.onNext(message)
            LiveMessageType.seat_sprite -> message.sprite?.let { seatSpriteMessageStream.onNext(it) }
            else -> {
                if (!type.canDisplay) return
                rtmMessageStream.onNext(message)
                if (type == LiveMessageType.join) {
                    message.universal?.float_msg?.let { entranceMessageStream.onNext(it) }
                }
                if (isFloating()) {
                    message.float_msg?.takeIf { it.isNotEmpty() }?.let { floatMessageStream.onNext(it) }
                }
            }
        }
    }

    /**
     * Sends [msg] (a message's JSON, as the server hands it back to resend) through the room's
     * channel. The channel gives the sender no copy, so it is also shown here.
     */
    fun sendMessage(msg: String) {
        if (msg.isEmpty()) return
        val channel = rtmChannel ?: return
        val client = rtmClient ?: return
        channel.sendMessage(client.createMessage(msg), SdkResultCallback<Void?>(null, {
            try {
                onNewMessage(GsonUtil.fromJson(msg, MessageEntity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, null, "sendMessage", null))
    }

    fun logoutRtm() {
        leaveRtmChannel()
        val client = rtmClient ?: return
        if (rtmLoginUID == null) return
        rtmLoginUID = null
        client.logout(SdkResultCallback<Void?>(null, null, null, "logoutRtm", null))
    }

    private fun loginRtm(onLogin: () -> Unit) {
        val uid = CacheManager.getRtcLoginUID().toString()
        if (rtmLoginUID == uid) {
            onLogin()
            return
        }
        // Another identity (e.g. a mystery one) is logged in: start over with this one.
        if (rtmLoginUID != null) logoutRtm()
        val client = rtmClient ?: RtmClient.createInstance(BBApplication.instance, AGORA_APP_ID, rtmClientListener)
            .also { rtmClient = it }
        client.login(null, uid, SdkResultCallback<Void?>(AgoraEvent.LOGIN_RTM, {
            rtmLoginUID = uid
            onLogin()
        }, null, "login:$uid", null))
    }

    private fun joinRtmChannel(roomId: String) {
        // The room may have been left while logging in.
        if (currentRoom?.id != roomId) return
        if (rtmChannel?.id == roomId) return
        leaveRtmChannel()
        val client = rtmClient ?: return
        val channel = client.createChannel(roomId, LiveRtmChannelListener(roomId))
        rtmChannel = channel
        channel.join(SdkResultCallback<Void?>(AgoraEvent.JOIN_RTM, null, null, "join:$roomId", {
            if (rtmChannel === channel) rtmChannel = null
            channel.release()
        }))
    }

    private fun leaveRtmChannel() {
        val channel = rtmChannel ?: return
        rtmChannel = null
        channel.leave(SdkResultCallback<Void?>(AgoraEvent.LEAVE_RTM, { channel.release() }, null, "leave:${channel.id}", {
            channel.release()
        }))
    }

    private val rtmClientListener = object : RtmClientListener {
        override fun onConnectionStateChanged(state: Int, reason: Int) {
            Log.d(TAG, "rtm state:$state reason:$reason")
        }

        override fun onMessageReceived(rtmMessage: RtmMessage?, peerId: String?) {}
    }

    private fun joinRtc(channel: String, isLiver: Boolean) {
        if (rtcChannel == channel) {
            switchRole(isLiver, "join")
            return
        }
        leaveRtc()
        rtcChannel = channel
        rtcEngine.setClientRole(if (isLiver) Constants.CLIENT_ROLE_BROADCASTER else Constants.CLIENT_ROLE_AUDIENCE)
        rtcEngine.muteLocalAudioStream(false)
        val ret = rtcEngine.joinChannel(null, channel, null, CacheManager.getRtcLoginUID())
        if (ret < 0) {
            rtcChannel = null
            reportEvent(AgoraEvent.JOIN_RTC_ERROR, state = ret, description = "channel:$channel")
        }
    }

    private fun leaveRtc() {
        if (rtcChannel == null) return
        rtcChannel = null
        mutedRemoteUID = null
        relayChannelId = null
        rtcEngine.leaveChannel()
        synchronized(rtcUsers) { rtcUsers.clear() }
        rtcUsersStream.onNext(mapOf())
    }

    /**
     * Speaks (broadcaster) or only listens (audience). Returns whether the engine took the role.
     */
    fun switchRole(useMic: Boolean, reason: String): Boolean {
        if (rtcChannel == null) return false
        val role = if (useMic) Constants.CLIENT_ROLE_BROADCASTER else Constants.CLIENT_ROLE_AUDIENCE
        if (rtcEngine.clientRole == role) return true
        val ret = rtcEngine.setClientRole(role)
        reportEvent(AgoraEvent.CALL_RTC_ROLE_CHANGE, state = role, description = reason)
        return ret == 0
    }

    fun muteMyMic(mute: Boolean) {
        if (rtcEngine.isLocalAudioMuted == mute) return
        rtcEngine.muteLocalAudioStream(mute)
        reportEvent(AgoraEvent.MUTE_MIC, state = if (mute) 1 else 0)
    }

    val usingSpeaker: Boolean
        get() = rtcEngine.isSpeakerphoneEnabled()

    fun switchSpeaker(on: Boolean) {
        rtcEngine.setEnableSpeakerphone(on)
    }

    /** The RTC state of the user with [sid], or null when the channel has not seen them. */
    fun getRtcStatus(sid: Int?): RtcUserStatus? = synchronized(rtcUsers) {
        rtcUsers.values.firstOrNull { isSidMatchRtcUid(sid, it.rtcUID) }
    }

    fun cleanOfflineUser(rtcUID: Int) {
        val users = synchronized(rtcUsers) {
            rtcUsers.remove(rtcUID) ?: return
            HashMap(rtcUsers)
        }
        rtcUsersStream.onNext(users)
    }

    /** Mutes the remote user [uid] (a PK opponent), and only them; null mutes no one. */
    fun muteRemoteRtcID(uid: Int?) {
        if (mutedRemoteUID == uid) return
        mutedRemoteUID?.let { rtcEngine.muteRemoteAudioStream(it, false) }
        uid?.let { rtcEngine.muteRemoteAudioStream(it, true) }
        mutedRemoteUID = uid
        synchronized(rtcUsers) { rtcUsers.values.forEach { it.mute = it.rtcUID == uid } }
    }

    /** Relays this room's voice to the PK opponent's channel [id]; null stops relaying. */
    fun updateRelayChannelId(id: String?) {
        if (relayChannelId == id || rtcChannel == null) return
        relayChannelId = id
        val ret = if (id.isNullOrEmpty()) rtcEngine.stopChannelMediaRelay() else rtcEngine.startChannelMediaRelay(id)
        reportEvent(AgoraEvent.RTC_RELAY, state = ret, description = "relay:$id")
    }

    fun startAudioMixing(path: String): Int = rtcEngine.startAudioMixing(path, false, false, 1)

    fun pauseAudioMixing(): Int = rtcEngine.pauseAudioMixing()

    fun resumeAudioMixing(): Int = rtcEngine.resumeAudioMixing()

    fun adjustAudioMixingVolume(volume: Int) {
        rtcEngine.adjustAudioMixingVolume(volume)
    }

    fun getAudioMixingPlayoutVolume(): Int = rtcEngine.getAudioMixingPlayoutVolume()

    fun getAudioMixingCurrentPosition(): Int = rtcEngine.getAudioMixingCurrentPosition()

    fun playEffect(id: Int, path: String) {
        rtcEngine.playEffect(id, path, 0, 1.0, 0.0, 100.0, true)
    }

    private val rtcHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            Log.d(TAG, "rtc joined:$channel uid:$uid")
            reportEvent(AgoraEvent.JOIN_RTC, description = "channel:$channel uid:$uid")
        }

        override fun onLeaveChannel() {
            reportEvent(AgoraEvent.LEAVE_RTC)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            rtcConnectStateObserver.onNext(state)
            reportEvent(AgoraEvent.RTC_STATE, state = state, description = "reason:$reason")
        }

        override fun onClientRoleChanged(oldRole: Int, newRole: Int) {
            reportEvent(AgoraEvent.RTC_ROLE_CHANGE, state = newRole, description = "from:$oldRole")
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            updateRtcUser(RtcUserStatus(uid, true, System.currentTimeMillis(), mute = uid == mutedRemoteUID))
            reportEvent(AgoraEvent.USER_JOIN, description = "uid:$uid")
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            updateRtcUser(RtcUserStatus(uid, false, System.currentTimeMillis(), "reason:$reason"))
            reportEvent(AgoraEvent.USER_OFFLINE, state = reason, description = "uid:$uid")
        }

        // The music player follows the engine's mixing: playing, or a file it could not open.
        override fun onAudioMixingStateChanged(state: Int, reason: Int) {
            when (state) {
                Constants.AUDIO_MIXING_STATE_PLAYING -> audioMixingMgr.onPlayListener?.onPrepared()
                Constants.AUDIO_MIXING_STATE_FAILED -> audioMixingMgr.onPlayListener?.onError(reason, "播放失败")
            }
        }

        override fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {
            // The local user is reported as uid 0.
            speakers?.forEach {
                rtcUserVolumeStream.onNext((if (it.uid == 0) CacheManager.getRtcLoginUID() else it.uid) to it.volume)
            }
        }
    }

    private fun updateRtcUser(status: RtcUserStatus) {
        val users = synchronized(rtcUsers) {
            rtcUsers[status.rtcUID] = status
            HashMap(rtcUsers)
        }
        rtcUsersStream.onNext(users)
    }

    private fun startLiveService(room: Room) {
        val context = BBApplication.instance
        val intent = Intent(context, LiveService::class.java)
            .putExtra("title", room.name)
            .putExtra("content", room.fmTitle)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            // Refused while the app is in the background; the room goes on without it.
            e.printStackTrace()
        }
    }

    private fun stopLiveService() {
        val context = BBApplication.instance
        context.stopService(Intent(context, LiveService::class.java))
    }
}
