/*
 * Plays one voice clip at a time through an AudioPlayer that is assigned from outside, and runs
 * the clip's AnimationDrawable in step with it. start acts as a toggle: the same id while playing
 * stops it; otherwise any current playback and animation are stopped and the new path is played.
 * Its listener starts the animation once the player is prepared, and stops it and clears the id on
 * completion or error. addLifecycleObserver registers an adapter so that the owner's ON_STOP stops
 * playback. While player is null, start only records the id and drawable.
 */
package com.quadabex.fellow.ui.msg

import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager

import androidx.lifecycle.LifecycleOwner

import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.netease.nimlib.sdk.media.player.OnPlayListener

class AudioHelper : AudioLifecycleObserver {
    var id: String? = null
    var player: AudioPlayer? = null
    var animationDrawable: AnimationDrawable? = null

    fun start(
        id: String,
        path: String,
        drawable: AnimationDrawable?
    ) {
        // A second start with the same id while playing stops playback. The id stays set, so a
        // third tap starts the clip again.
        if (id == this.id && player?.isPlaying ?: false) {
            stop()
        } else {
            if (player?.isPlaying ?: false) {
                player?.stop()
            }
            if (animationDrawable?.isRunning ?: false) {
                animationDrawable?.stop()
            }
            this.id = id
            this.animationDrawable = drawable
            player?.setDataSource(path)
            player?.start(AudioManager.STREAM_MUSIC)
            player?.setOnPlayListener(object : OnPlayListener {
                override fun onPrepared() {
                    drawable?.start()
                }

                override fun onCompletion() {
                    drawable?.stop()
                    // Clearing the id means the next tap on this clip starts it rather than being
                    // treated as a stop.
                    this@AudioHelper.id = null
                }

                override fun onInterrupt() {

                }

                override fun onError(what: String?) {
                    drawable?.stop()
                    this@AudioHelper.id = null
                }

                override fun onPlaying(curPosition: Long) {

                }
            })
        }
    }

    fun stop() {
        animationDrawable?.stop()
        player?.stop()
    }

    fun addLifecycleObserver(lifecycleOwner: LifecycleOwner?) {
        if (lifecycleOwner != null) {
            // A null owner is ignored, and playback is then never stopped automatically.
            lifecycleOwner.lifecycle.addObserver(AudioLifecycleObserverAdapter(lifecycleOwner, this))
        }
    }

    override fun onStart(owner: LifecycleOwner) {

    }

    /**
     * Leaving the screen stops both the sound and the animation.
     */
    override fun onStop(owner: LifecycleOwner) {
        stop()
    }

    override fun onDestroy(owner: LifecycleOwner) {

    }
}
