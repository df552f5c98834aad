// Stand-in for the Agora RTC voice engine (io.agora.rtc), a device and cloud service not to be had
// here: only the calls LiveCenter makes. No audio is captured, sent or played; the engine keeps the
// state it reports back (channel, role, mute, speaker, mixing position and volume) and tells its
// handler about changes as the real engine's callbacks do.
package io.agora.rtc

import android.content.Context

object Constants {
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
    const val CLIENT_ROLE_BROADCASTER = 1
    const val CLIENT_ROLE_AUDIENCE = 2

    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    // 4 reconnecting and 5 failed are not reached here: there is no network to lose.

    const val CONNECTION_CHANGED_CONNECTING = 0
    const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
    const val CONNECTION_CHANGED_LEAVE_CHANNEL = 5

    const val ERR_OK = 0
    const val ERR_FAILED = -1
    const val ERR_INVALID_ARGUMENT = -2
    const val ERR_NOT_READY = -3
    const val ERR_REFUSED = -5
}

abstract class IRtcEngineEventHandler {
    class AudioVolumeInfo(@JvmField var uid: Int = 0, @JvmField var volume: Int = 0)

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onLeaveChannel() {}

    open fun onConnectionStateChanged(state: Int, reason: Int) {}

    open fun onClientRoleChanged(oldRole: Int, newRole: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}

    /** Never called here: with no audio there is nothing to measure. */
    open fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {}
}

class RtcEngine private constructor(private val handler: IRtcEngineEventHandler) {

    companion object {
        @Volatile
        private var engine: RtcEngine? = null

        /** One engine per process, as with the real SDK: a second create returns the first. */
        @JvmStatic
        @Synchronized
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngine {
            return engine ?: RtcEngine(handler).also { engine = it }
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            engine?.leaveChannel()
            engine = null
        }
    }

    private var channelName: String? = null
    private var localUid: Int = 0
    var clientRole: Int = Constants.CLIENT_ROLE_AUDIENCE
        private set
    var isLocalAudioMuted: Boolean = false
        private set
    private var speakerphone = true
    private val mutedRemote = HashSet<Int>()
    private var relayChannelName: String? = null

    // Mixing: position in ms is counted from the start time, less the time spent paused.
    private var mixingPath: String? = null
    private var mixingStartedAt = 0L
    private var mixingPausedAt = 0L
    private var mixingVolume = 100

    fun setChannelProfile(profile: Int): Int = Constants.ERR_OK

    fun setClientRole(role: Int): Int {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return Constants.ERR_INVALID_ARGUMENT
        }
        val old = clientRole
        clientRole = role
        if (channelName != null && old != role) {
            handler.onClientRoleChanged(old, role)
        }
        return Constants.ERR_OK
    }

    fun joinChannel(token: String?, channelName: String, optionalInfo: String?, optionalUid: Int): Int {
        if (channelName.isEmpty()) return Constants.ERR_INVALID_ARGUMENT
        if (this.channelName != null) return Constants.ERR_REFUSED
        this.channelName = channelName
        localUid = if (optionalUid != 0) optionalUid else (1..Int.MAX_VALUE).random()
        handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING)
        handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS)
        handler.onJoinChannelSuccess(channelName, localUid, 0)
        return Constants.ERR_OK
    }

    fun leaveChannel(): Int {
        if (channelName == null) return Constants.ERR_OK
        stopAudioMixing()
        stopChannelMediaRelay()
        mutedRemote.clear()
        channelName = null
        handler.onLeaveChannel()
        handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        return Constants.ERR_OK
    }

    fun muteLocalAudioStream(muted: Boolean): Int {
        isLocalAudioMuted = muted
        return Constants.ERR_OK
    }

    fun muteRemoteAudioStream(uid: Int, muted: Boolean): Int {
        if (muted) mutedRemote.add(uid) else mutedRemote.remove(uid)
        return Constants.ERR_OK
    }

    fun setEnableSpeakerphone(enabled: Boolean): Int {
        speakerphone = enabled
        return Constants.ERR_OK
    }

    fun isSpeakerphoneEnabled(): Boolean = speakerphone

    fun enableAudioVolumeIndication(interval: Int, smooth: Int, reportVad: Boolean): Int = Constants.ERR_OK

    /** Forwards this channel's stream to [destChannelName] (a PK's other room). */
    fun startChannelMediaRelay(destChannelName: String): Int {
        if (channelName == null) return Constants.ERR_NOT_READY
        relayChannelName = destChannelName
        return Constants.ERR_OK
    }

    fun stopChannelMediaRelay(): Int {
        relayChannelName = null
        return Constants.ERR_OK
    }

    fun startAudioMixing(filePath: String, loopback: Boolean, replace: Boolean, cycle: Int): Int {
        if (filePath.isEmpty()) return Constants.ERR_INVALID_ARGUMENT
        if (channelName == null) return Constants.ERR_NOT_READY
        mixingPath = filePath
        mixingStartedAt = System.currentTimeMillis()
        mixingPausedAt = 0L
        return Constants.ERR_OK
    }

    fun stopAudioMixing(): Int {
        mixingPath = null
        mixingPausedAt = 0L
        return Constants.ERR_OK
    }

    fun pauseAudioMixing(): Int {
        if (mixingPath == null) return Constants.ERR_FAILED
        if (mixingPausedAt == 0L) mixingPausedAt = System.currentTimeMillis()
        return Constants.ERR_OK
    }

    fun resumeAudioMixing(): Int {
        if (mixingPath == null) return Constants.ERR_FAILED
        if (mixingPausedAt != 0L) {
            mixingStartedAt += System.currentTimeMillis() - mixingPausedAt
            mixingPausedAt = 0L
        }
        return Constants.ERR_OK
    }

    /** 0..100 */
    fun adjustAudioMixingVolume(volume: Int): Int {
        if (volume < 0 || volume > 100) return Constants.ERR_INVALID_ARGUMENT
        mixingVolume = volume
        return Constants.ERR_OK
    }

    fun getAudioMixingPlayoutVolume(): Int = mixingVolume

    fun getAudioMixingCurrentPosition(): Int {
        if (mixingPath == null) return 0
        val now = if (mixingPausedAt != 0L) mixingPausedAt else System.currentTimeMillis()
        return (now - mixingStartedAt).toInt()
    }

    fun playEffect(soundId: Int, filePath: String, loopCount: Int, pitch: Double, pan: Double, gain: Double, publish: Boolean): Int {
        if (filePath.isEmpty()) return Constants.ERR_INVALID_ARGUMENT
        if (channelName == null) return Constants.ERR_NOT_READY
        return Constants.ERR_OK
    }
}
