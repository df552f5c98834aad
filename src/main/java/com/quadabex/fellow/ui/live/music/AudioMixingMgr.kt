/*
 * Drives background music mixing for a live session through LiveCenter. It keeps the current song,
 * the song list and a play mode that decides where next() and pre() move. playingMusic is the
 * shared cursor: start() resumes it, or starts the first song when it is null, and next() and
 * pre() find it in songs by id before replacing it. A main-looper Handler polls the mixing
 * position while a progress listener is registered.
 */
package com.quadabex.fellow.ui.live.music

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.RandomUtil
import java.util.concurrent.atomic.AtomicBoolean

class AudioMixingMgr {
    var playingMusic: Song? = null

    var songs: ArrayList<Song> = ArrayList()

    /**
     * Holds one of "random", "list" or "single_list"; updatePlayType cycles through them in that
     * order and leaves any other value unchanged.
     */
    var playType: String = "random"

    private val isPlaying = AtomicBoolean(false)

    var onPlayListener: OnPlayListener? = null

    fun isPlaying(): Boolean {
        return isPlaying.get()
    }

    /**
     * With a song, mixing starts on it even if it is not in songs. Without one, a null
     * playingMusic starts the first list entry and otherwise the paused track resumes. A negative
     * LiveCenter result is reported as error 9999 and leaves isPlaying unchanged.
     */
    fun start(song: Song? = null) {
        if (this.songs.isNullOrEmpty()) return
        if (song != null) {
            playingMusic = song
            if (LiveCenter.startAudioMixing(playingMusic!!.localPath) < 0) {
                onPlayListener?.onError(9999, "播放失败，未知错误")
            } else {
                isPlaying.set(true)
            }
            return
        }
        val ret = if (playingMusic == null) {
            playingMusic = this.songs.first()
            LiveCenter.startAudioMixing(playingMusic!!.localPath)
        } else {
            LiveCenter.resumeAudioMixing()
        }
        if (ret < 0) {
            onPlayListener?.onError(9999, "播放失败，未知错误")
        } else {
            isPlaying.set(true)
        }
    }

    fun stop() {
        LiveCenter.pauseAudioMixing()
        isPlaying.set(false)
    }

    /**
     * In "single_list", auto=true replays the current song, or songs[0] if none, while a manual
     * call advances as in "list"; the chosen song then restarts from its beginning.
     */
    fun next(auto: Boolean = false) {
        if (this.songs.isNullOrEmpty()) return

        when (playType) {
            "random" -> {
                val currentIndex = songs.indexOfFirst { it.id == playingMusic?.id }
                playingMusic = songs[RandomUtil.nextIntWithExclusion(songs.size, currentIndex)]
            }
            "list" -> {
                nextSong()
            }
            "single_list" -> {
                if (auto) {
                    this.playingMusic = this.playingMusic ?: songs[0]
                } else {
                    nextSong()
                }
            }
        }
        if (playingMusic != null) {
            LiveCenter.startAudioMixing(playingMusic!!.localPath)
            isPlaying.set(true)
        }
    }


    /**
     * Wraps around: with 3 songs and the current one at index 2, nextIndex 3 equals size, so index
     * 0 is chosen. An unmatched current song gives -1 + 1 = 0.
     */
    private fun nextSong() {
        var theIndex = songs.indexOfFirst { it.id == playingMusic?.id }
        val nextIndex = theIndex + 1
        if (nextIndex == songs.size) {
            theIndex = 0
        } else {
            theIndex = nextIndex
        }
        playingMusic = songs[theIndex]
    }


    fun pre() {
        if (this.songs.isNullOrEmpty()) return
        if (playType == "random") {
            val currentIndex = songs.indexOfFirst { it.id == playingMusic?.id }
            playingMusic = songs[RandomUtil.nextIntWithExclusion(songs.size, currentIndex)]
        } else {
            // Steps back with wraparound: index 0 moves to size - 1, and an unmatched song (-1 - 1
            // = -2) also lands on the last song.
            var theIndex = songs.indexOfFirst { it.id == playingMusic?.id }
            val nextIndex = theIndex - 1
            if (nextIndex < 0) {
                theIndex = songs.size - 1
            } else {
                theIndex = nextIndex
            }
            playingMusic = songs[theIndex]
        }
        if (playingMusic != null) {
            LiveCenter.startAudioMixing(playingMusic!!.localPath)
            isPlaying.set(true)
        }
    }

    fun updatePlayType() {
        when (playType) {
            "random" -> {
                playType = "list"
            }
            "list" -> {
                playType = "single_list"
            }
            "single_list" -> {
                playType = "random"
            }
        }
    }

    /**
     * Clears only local state, so the next start() begins from the first song instead of resuming.
     */
    fun release() {
        playingMusic = null
        isPlaying.set(false)
    }

    fun registerProgressListener(l: (Int) -> Unit) {
        onProgressChange = l
        // Removing pending messages first keeps re-registration from running two poll loops; the
        // first report comes after 500 ms.
        mHandler.removeMessages(1)
        mHandler.sendEmptyMessageDelayed(1, 500)
    }

    fun removeProgressListener() {
        mHandler.removeMessages(1)
        onProgressChange = null
    }

    private var onProgressChange: ((Int) -> Unit)? = null

    // Reports the mixing position once a second while a listener is registered
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    onProgressChange?.invoke(LiveCenter.getAudioMixingCurrentPosition())
                    // Re-posting from inside the handler keeps the loop going until
                    // removeProgressListener removes the pending message.
                    sendEmptyMessageDelayed(1, 1000)
                }
            }
        }
    }


}
