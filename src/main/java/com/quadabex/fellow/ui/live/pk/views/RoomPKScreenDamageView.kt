/*
 * Shows a timed countdown panel with a progress bar that shrinks over the whole duration and a
 * label that changes once per second. start(n) resets any earlier run, shows the panel and drives
 * the label from a ticker that emits n-1 down to 0. On even seconds the panel also pulses. When
 * the ticker completes, the panel grows and fades out, then stop() hides it. tick and spring hold
 * the running subscriptions, so a new start or pulse can dispose the previous one first.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.springObservable
import com.quadabex.fellow.ext.visible
import com.quadabex.taowo.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.item_room_screen_damage.view.*
import java.util.concurrent.TimeUnit

class RoomPKScreenDamageView constructor(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    var isPlaying = false

    init {
        inflate(context, R.layout.item_room_screen_damage, this)

        clipCorner(14.dp)

        // 设置进度条progress pivotX
        viewDamageProgress.pivotX = 0f
    }

    fun stop() {
        isPlaying = false
        tick?.dispose()
        tick = null
        invisible()
    }

    private var spring: Disposable? = null

    private var tick: Disposable? = null
    fun start(durationSeconds: Long) {
        if (durationSeconds > 0) {
            // Dispose the previous countdown so a restart never runs two tickers that update the
            // same label.
            tick?.dispose()

            // Cancel a running exit animation, whose end action would call stop() and hide the
            // panel. Then undo the scale and alpha it changed.
            animate().cancel()
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            visible()

            isPlaying = true

            viewDamageProgress.scaleX = 1f
            // With pivotX at 0, the bar shrinks toward its left edge, from full width to nothing,
            // over durationSeconds × 1000 ms.
            viewDamageProgress.animate().setDuration(durationSeconds * 1000).scaleX(0f).start()

            playAnimation(durationSeconds)

            // concatMap waits for each delayed item in turn, so emissions arrive one second apart.
            // For start(3), the range 1..3 becomes 2, 1, 0 at 1 s, 2 s and 3 s, after "(3)" was
            // shown immediately.
            tick = Observable.rangeLong(1, durationSeconds)
                .concatMap { Observable.just(durationSeconds - it).delay(1, TimeUnit.SECONDS) }
                .onMain()
                .doOnComplete {
                    // Exit: after 100 ms, scale up to 1.3 and fade to 0 over 400 ms, then hide
                    // through stop().
                    animate().setStartDelay(100).setDuration(400).scaleX(1.3f).scaleY(1.3f).alpha(0f)
                        .withEndAction {
                            stop()
                        }.start()
                }
                .subscribe {
                    // The final 0 only marks the end of the countdown; completion handles the exit
                    // instead.
                    if (it > 0) {
                        playAnimation(it)
                    }
                }
        } else {
            // A zero or negative duration hides the panel at once.
            stop()
        }
    }


    private fun playAnimation(seconds: Long) {
        txtDamageCountdown.text = "暴击时刻($seconds)"
        // Only even values pulse: shrink to 0.9 over 300 ms, wait 100 ms, then follow the spring,
        // where scale = 0.9 + 0.2 × value, so a value of 0.5 gives 1.0.
        if (seconds % 2 == 0L) {
            // Stop the previous spring so two subscriptions never write the scale at the same
            // time.
            spring?.dispose()

            animate()
                .setStartDelay(150)
                .setDuration(300)
                .scaleY(0.9f)
                .scaleX(0.9f).withEndAction {
                    postDelayed({
                        spring =
                            springObservable(30.0, 5.0)
                                .subscribe { value ->
                                    scaleX = (0.9f + 0.2f * value).toFloat()
                                    scaleY = (0.9f + 0.2f * value).toFloat()
                                }
                    }, 100)
                }
                .start()
        }
    }
}
