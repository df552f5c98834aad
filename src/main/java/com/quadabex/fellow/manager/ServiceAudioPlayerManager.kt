/*
 * Plays one sound at a time with MediaPlayer and publishes its state through the status
 * RxVariable, which starts as FINISHED with an empty URL. playAudio first tears down any previous
 * player through stop, then prepares the new source asynchronously. Preparation starts playback
 * and a 200 ms poll that pushes the position. Completion or stop emits FINISHED, releases the
 * player and ends the poll.
 */
package com.quadabex.fellow.manager

import android.media.MediaPlayer
import com.quadabex.sm.rx.RxVariable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class ServiceAudioPlayerManager {
    companion object {
        val shared = ServiceAudioPlayerManager()
    }

    enum class State {
        LOADING,PLAYING,FINISHED
    }

    data class Status(val soundURL : String,
                      val state: State,
                      val progress: Int)

    val status = RxVariable(Status("", State.FINISHED, 0))
    private var mediaPlayer: MediaPlayer? = null
    private var progressDisposable: Disposable? = null
    private var playingSound : String  = ""
    fun playAudio(sound: String) {
        // Observers see FINISHED for the old sound before LOADING for the new one.
        stop()
        try {
            playingSound = sound
            val mediaPlayer = MediaPlayer()
            this.mediaPlayer = mediaPlayer
            mediaPlayer.setDataSource(sound)
            this.mediaPlayer?.prepareAsync()
            this.mediaPlayer?.setOnPreparedListener {
                it.start()
                status.value = Status(playingSound, State.PLAYING, 0)
                observeProgress()
            }
            this.mediaPlayer?.setOnCompletionListener {
                // stop then emits a second FINISHED with the same URL, because playingSound is
                // still set, and releases the player.
                status.value = Status(playingSound, State.FINISHED, 0)
                stop()
            }
            status.value = Status(soundURL = playingSound, State.LOADING, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            status.value = Status(playingSound, State.FINISHED, 0)
            // The failed URL is reported once as FINISHED, and then the name is cleared.
            playingSound = ""
        }
    }

    fun stop() {
        status.value = Status(soundURL = playingSound, State.FINISHED, 0)
        if (mediaPlayer?.isPlaying == true) {
            this.mediaPlayer?.stop()
        }
        this.mediaPlayer?.release()
        this.mediaPlayer = null
        playingSound = ""
        stopObserveProgress()


    }

    private fun observeProgress() {
        progressDisposable?.dispose()
        progressDisposable = Observable.interval(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Progress is currentPosition in milliseconds. Ticks while the player is not
                    // playing emit nothing.
                    if (mediaPlayer?.isPlaying == true) {
                        status.value = Status(playingSound, State.PLAYING, mediaPlayer?.currentPosition ?: 0)
                    }
                }

    }

    private fun stopObserveProgress() {
        progressDisposable?.dispose()
    }
}
