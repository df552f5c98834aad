// Stand-in for the Agora RTC voice engine (io.agora.rtc), a device and cloud service not to be had
// here: only the calls LiveCenter makes. No audio is captured, sent or played; the engine keeps the
// state it reports back (channel, role, mute, speaker, mixing position and volume, effects) and tells
// its handler about changes as the real engine's callbacks do. A music or effect file must be one it
// can open (a file, or one of the app's assets as "/assets/<name>").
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

    // Audio mixing states and reasons (onAudioMixingStateChanged).
    const val AUDIO_MIXING_STATE_PLAYING = 710
    const val AUDIO_MIXING_STATE_PAUSED = 711
    const val AUDIO_MIXING_STATE_FAILED = 714
    const val AUDIO_MIXING_REASON_OK = 0
    const val AUDIO_MIXING_REASON_CAN_NOT_OPEN = 701
}

abstract class IRtcEngineEventHandler {
    class AudioVolumeInfo(@JvmField var uid: Int = 0, @JvmField var volume: Int = 0)

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onLeaveChannel() {}

    open fun onConnectionStateChanged(state: Int, reason: Int) {}

    open fun onClientRoleChanged(oldRole: Int, newRole: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}

    open fun onAudioMixingStateChanged(state: Int, reason: Int) {}

    /** Never called here: with no audio there is nothing to measure. */
    open fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {}
}

class RtcEngine private constructor(private val context: Context, private val handler: IRtcEngineEventHandler) {

    companion object {
        @Volatile
        private var engine: RtcEngine? = null

        /** One engine per process, as with the real SDK: a second create returns the first. */
        @JvmStatic
        @Synchronized
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngine {
            return engine ?: RtcEngine(context.applicationContext ?: context, handler).also { engine = it }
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
    // Effects started in the channel, by sound id: the file each plays.
    internal val effects = HashMap<Int, String>()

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
        effects.clear()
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

    /** A file the engine can open: a readable file, or "/assets/<name>" of the app's assets. */
    private fun canOpen(path: String): Boolean =
        if (path.startsWith("/assets/")) runCatching { context.assets.open(path.removePrefix("/assets/")).close() }.isSuccess
        else java.io.File(path).canRead()

    /** As the engine does, a file it can't open is reported through the mixing state, not the result. */
    fun startAudioMixing(filePath: String, loopback: Boolean, replace: Boolean, cycle: Int): Int {
        if (filePath.isEmpty()) return Constants.ERR_INVALID_ARGUMENT
        if (channelName == null) return Constants.ERR_NOT_READY
        if (!canOpen(filePath)) {
            handler.onAudioMixingStateChanged(Constants.AUDIO_MIXING_STATE_FAILED, Constants.AUDIO_MIXING_REASON_CAN_NOT_OPEN)
            return Constants.ERR_OK
        }
        mixingPath = filePath
        mixingStartedAt = System.currentTimeMillis()
        mixingPausedAt = 0L
        handler.onAudioMixingStateChanged(Constants.AUDIO_MIXING_STATE_PLAYING, Constants.AUDIO_MIXING_REASON_OK)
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
        handler.onAudioMixingStateChanged(Constants.AUDIO_MIXING_STATE_PAUSED, Constants.AUDIO_MIXING_REASON_OK)
        return Constants.ERR_OK
    }

    fun resumeAudioMixing(): Int {
        if (mixingPath == null) return Constants.ERR_FAILED
        if (mixingPausedAt != 0L) {
            mixingStartedAt += System.currentTimeMillis() - mixingPausedAt
            mixingPausedAt = 0L
        }
        handler.onAudioMixingStateChanged(Constants.AUDIO_MIXING_STATE_PLAYING, Constants.AUDIO_MIXING_REASON_OK)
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
        if (!canOpen(filePath)) return Constants.ERR_FAILED
        effects[soundId] = filePath
        return Constants.ERR_OK
    }
}
