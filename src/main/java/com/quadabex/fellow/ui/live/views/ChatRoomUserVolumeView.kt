/*
 * Plays a ripple around a seated user's avatar while that user is speaking, driven by LiveCenter's
 * RTC volume stream. The subscription exists only while a user is set. It is dropped on detach or
 * when the user becomes null.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet

import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.isSidMatchRtcUid

import io.reactivex.disposables.Disposable

/**
 * 房间用户麦上音量显示
 */
class ChatRoomUserVolumeView(context: Context, attrs: AttributeSet?) : RippleLoadingView(context, attrs) {
    var user: User? = null
        set(value) {
            field = value
            observeUserVolume()
        }
    private var disposable: Disposable? = null
    private val stopDelay: Handler = Handler()

    init {
        playInterval = 800L
        circleColor = Color.parseColor("#2395FE")
    }

    private fun observeUserVolume() {
        if (user != null) {
            // Subscribes only once. Later user changes reuse the same subscription, because user
            // is read on each event.
            if (disposable == null) {
                disposable = LiveCenter.rtcUserVolumeStream.onMain().subscribe {
                    if (LiveCenter.isSidMatchRtcUid(user?.sid, it.first) && it.second > 0) {
                        playLoading()
                        stopDelay.removeCallbacksAndMessages(null)
                        // Each event with a positive volume pushes the stop back, so the ripple
                        // ends 2 s after the last one.
                        stopDelay.postDelayed({ stopLoading() }, 2000)
                    }
                }
            }
        } else {
            clearAllActions()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes again after a detach if a user is still set.
        observeUserVolume()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearAllActions()
    }

    private fun clearAllActions() {
        stopDelay.removeCallbacksAndMessages(null)
        disposable?.dispose()
        disposable = null
        stopLoading(true)
    }
}
