/*
 * Shows play state and remaining time for one audio clip, driven by the shared
 * ServiceAudioPlayerManager status. Setting audio or receiving a status for the same URL calls
 * reloadPlayState, which switches between the playing animation and the idle duration display. The
 * status subscription lives from attach to detach, detaching stops playback of this clip, and a
 * click either plays or stops it.
 */
package com.quadabex.fellow.ui.service

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.ServiceAudioPlayerManager
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable

open class ServiceAudioView : LinearLayout {

    /**
     * first is the URL compared with the player's soundURL, and second is the clip length in
     * seconds. The setter redraws at once, so a reused view shows the new clip's state.
     */
    var audio: Pair<String?, Int?> = Pair("", 0)
        set(value) {
            field = value
            reloadPlayState()
        }

    private var disposable = CompositeDisposable()

    open val layout: Int
        get() = R.layout.item_audio_view

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(layout, this)

        onClick { togglePlay() }

    }

    /**
     * LOADING also counts as playing here, because only FINISHED is excluded. This assumes the
     * status value is never null.
     */
    private fun isPlaying() = ServiceAudioPlayerManager.shared.status.value!!.let { it.soundURL == audio.first && it.state != ServiceAudioPlayerManager.State.FINISHED }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A disposed CompositeDisposable cannot hold new subscriptions, so each attach needs a new
        // one after the dispose in onDetachedFromWindow.
        disposable = CompositeDisposable()
        ServiceAudioPlayerManager.shared

        disposable.add(ServiceAudioPlayerManager.shared.status.behaviorObserver.subscribe {
            if (it.soundURL == audio.first) reloadPlayState()
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposable.dispose()
        // Stops only when this view's clip is the one playing, so another view's playback is left
        // running.
        if (isPlaying()){
            ServiceAudioPlayerManager.shared.stop()
        }
    }
    private fun reloadPlayState() {
        val status = ServiceAudioPlayerManager.shared.status.value!!
        val imageView = findViewById<ImageView>(R.id.imgPlay).drawable
        val anim = if (imageView is AnimationDrawable) imageView else null
        val isCurrent = status.soundURL == audio.first
        // The isNotEmpty check means a clip with an empty URL is never treated as current, even
        // when the player's soundURL is also empty.
        if (isCurrent && status.soundURL.isNotEmpty()) {

            // A state other than the three listed here leaves the view unchanged.
            when (status.state) {

                ServiceAudioPlayerManager.State.FINISHED -> {
                    anim?.selectDrawable(0)
                    anim?.stop()
                    resetPlayTime()
                    findViewById<TextView>(R.id.txtPlay).visible()
                }
                ServiceAudioPlayerManager.State.PLAYING,
                ServiceAudioPlayerManager.State.LOADING -> {
                    anim?.start()
                    findViewById<TextView>(R.id.txtPlay).invisible()
                    // Progress is divided by 1000 and subtracted from the seconds. For example,
                    // length 30 and progress 12500 give 30 - 12 = 18 seconds left, and a null
                    // length counts as 0.
                    val time = (audio.second ?: 0) - status.progress / 1000
                    findViewById<TextView>(R.id.txtTime).text = "${TimeUtil.displayDuration(time)}″"
                }
            }
        } else {
            anim?.selectDrawable(0)
            anim?.stop()
            resetPlayTime()
            findViewById<TextView>(R.id.txtPlay).visible()
        }

    }

    private fun resetPlayTime() {
        findViewById<TextView>(R.id.txtTime).text = "${TimeUtil.displayDuration(audio.second)}″"
    }

    private fun togglePlay() {
        if (!isPlaying()) {
            // A null URL is passed as an empty string.
            ServiceAudioPlayerManager.shared.playAudio(audio.first ?: "")
        } else ServiceAudioPlayerManager.shared.stop()

    }

}
