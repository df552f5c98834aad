/*
 * Exposes two ways of driving a 0-to-1 animation progress as an RxJava stream of Float values.
 * springObservable runs a physics spring, while animatorObservable runs a timed ValueAnimator
 * curve. Each subscription builds its own animation, emits every frame's value, and completes when
 * the motion ends. Disposing the subscription stops the callbacks through the emitter's
 * cancellable.
 */
package com.quadabex.fellow.ext

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import io.reactivex.Observable

/**
 * SpringAnimation
 */
fun springObservable(
    bounciness: Double = 20.0,
    speed: Double = 3.toDouble()
): Observable<Float> {

    // Observable.create is cold, so every subscriber gets a new SpringSystem and spring that start
    // from 0.
    return Observable.create<Float> { emitter ->

        val spring = SpringSystem.create().createSpring()

        spring.springConfig = SpringConfig.fromBouncinessAndSpeed(bounciness, speed)
        spring.addListener(
            object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring) {
                    // With higher bounciness the spring may overshoot past 1.0 before it settles,
                    // so values are not clamped to 0..1.
                    val progress = spring.currentValue.toFloat()
                    emitter.onNext(progress)
                }

                override fun onSpringAtRest(spring: Spring) {
                    spring.removeListener(this)

                    emitter.onComplete()
                }
            }
        )

        // Disposal removes the listeners, so a spring still moving stops calling onNext on a dead
        // emitter.
        emitter.setCancellable { spring.removeAllListeners() }

        // Setting the end value is what starts the motion, so it comes after the listener and
        // cancellable are in place and no update is missed.
        spring.endValue = 1.0
    }
}


/**
 * Property Animation
 */
fun animatorObservable(
    duration: Long = 500L,
    interpolator: TimeInterpolator = FastOutSlowInInterpolator()
): Observable<Float> =

    Observable.create<Float> { emitter ->

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The interpolator shapes the raw 0..1 time fraction, so emitted values follow its
            // easing curve.
            this.interpolator = interpolator
            addUpdateListener { animation ->
                emitter.onNext(animation.animatedValue as Float)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    emitter.onComplete()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
            this.duration = duration
        }

        // The animator starts only after both listeners and the duration are set.
        animator.start()

        emitter.setCancellable { animator.cancel() }
    }
