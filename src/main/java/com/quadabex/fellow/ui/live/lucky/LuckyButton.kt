/*
 * Repeats an attention animation on a layout of wheel, box and star images for as long as animate
 * is true. Setting animate starts or stops the repetition. startAnimate plays once right away and
 * again on each five-second interval tick. stopAnimate cancels running fades, restores full alpha
 * and disposes the timer. Attaching to a window restarts the timer if animate is set, and
 * detaching disposes it.
 */
package com.quadabex.fellow.ui.live.lucky

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.view.animation.AccelerateDecelerateInterpolator

import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import com.quadabex.fellow.ext.setScale
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_btn_lucky.view.*

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * 幸运按钮
 */
class LuckyButton(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_btn_lucky, this)
    }

    /**
     * The setter acts only on a real change, so setting true twice does not restart the timer.
     */
    var animate = false
        set(value) {
            if (field != value) {
                field = value
                if (value) startAnimate()
                else stopAnimate()
            }
        }

    private var timerDisposable: Disposable? = null

    // 开启动画
    private fun startAnimate() {
        // Clearing first keeps at most one interval subscription alive.
        stopAnimate()
        // The first interval tick arrives only after 5000 ms, so the direct call below covers the
        // first play.
        timerDisposable = Observable.interval(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    playAnimation()
                }
        playAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animate) startAnimate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the timer is disposed; animate stays true, so onAttachedToWindow can restart the
        // animation.
        timerDisposable?.dispose()
    }

    // 停止动画
    private fun stopAnimate() {
        imgStar.animate().cancel()
        imgBox.animate().cancel()
        imgStar.alpha = 1f
        imgBox.alpha = 1f

        timerDisposable?.dispose()
        timerDisposable = null
    }

    private fun playAnimation() {
        // 2160 degrees is six full turns over 2500 ms, speeding up and then slowing down.
        imgWheel.animate().rotationBy(2160f).setDuration(2500).setInterpolator(AccelerateDecelerateInterpolator()).start()

        // 消失
        imgStar.animate().setDuration(200).alpha(0f).start()
        imgBox.animate().setDuration(200).alpha(0f).start()

        // Each play creates its own spring system and spring.
        val springSystem = SpringSystem.create()
        val spring = springSystem.createSpring()

        spring.springConfig = SpringConfig.fromOrigamiTensionAndFriction(12.0, 3.0)
        spring.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                val scale = spring.currentValue.toFloat()
                // Updates are ignored once animate is false, so a stopped button keeps the full
                // alpha that stopAnimate restored.
                if (animate) {
                    imgStar.alpha = scale
                    imgBox.alpha = scale
                    imgBox.setScale(scale)
                    imgStar.setScale(scale)
                }
            }

            override fun onSpringAtRest(spring: Spring?) {
                // The listener removes itself once the spring comes to rest.
                spring?.removeListener(this)
            }
        })
        // After 1000 ms, well after the 200 ms fade, both images shrink to 0.01 scale. The spring
        // is then driven to 1.0, so they grow back with a bounce set by tension 12 and friction 3.
        postDelayed({
            if (animate) {
                imgBox.setScale(0.01f)
                imgStar.setScale(0.01f)
                spring.endValue = 1.0
            }
        }, 1000)
    }

}
