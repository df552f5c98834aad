// Stand-in for the LiteAV player SDK (com.tencent.rtmp), not served: only the members this app calls.
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * Keeps the player state the app reads (playing, paused) and reports the start of playback; no
 * video is fetched or decoded.
 */
class TXVodPlayer(context: Context) {
    private var listener: ITXVodPlayListener? = null
    private var playerView: TXCloudVideoView? = null
    private var renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION
    private var autoPlay = true
    private var started = false
    private var paused = false

    /** True after startPlay (with auto play) or resume, until pause or stopPlay. */
    val isPlaying: Boolean
        get() = started && !paused

    fun setPlayerView(view: TXCloudVideoView?) {
        playerView = view
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    /**
     * Returns 0 for a non-empty url (and reports PLAY_EVT_PLAY_BEGIN when auto play is on), -1
     * otherwise.
     */
    fun startPlay(playUrl: String?): Int {
        if (playUrl.isNullOrEmpty()) {
            return -1
        }
        started = true
        paused = !autoPlay
        if (autoPlay) {
            listener?.onPlayEvent(this, TXLiveConstants.PLAY_EVT_PLAY_BEGIN, Bundle())
        }
        return 0
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        if (started && paused) {
            paused = false
            listener?.onPlayEvent(this, TXLiveConstants.PLAY_EVT_PLAY_BEGIN, Bundle())
        }
    }

    fun stopPlay(isNeedClearLastImg: Boolean): Int {
        started = false
        paused = false
        return 0
    }
}
