/*
 * Lets a one-finger horizontal swipe drag a room container and then either complete it or spring
 * it back, reporting progress through callbacks. onInterceptTouchEvent decides once per gesture,
 * after the finger passes the touch slop, whether the motion is horizontal. onTouchEvent then
 * turns moves into currentDistance and onDragOffset, and on release picks finish or cancel from
 * velocity or distance. Both outcomes animate currentDistance through springObservable and end in
 * onDragFinish. While finishAnimator is set, every touch is refused.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout

import com.quadabex.fellow.ext.springObservable

import io.reactivex.disposables.Disposable

import kotlin.math.abs
import kotlin.math.roundToInt

class ChatRoomScrollContainerView : FrameLayout {
    private var initialTouchX = 0
    private var initialTouchY = 0
    /**
     * Holds scaledTouchSlop, the pixel travel a finger needs before a drag is considered.
     */
    private var touchSlot = 0f
    private var isDragging = false
    /**
     * Set when the slop is first exceeded, so the horizontal-or-not decision happens only once per
     * gesture; a mostly vertical first move leaves the whole gesture to the children.
     */
    private var draggingEventIgnored = false
    private var onDragStartX = 0
    private var tracker = VelocityTracker.obtain()

    private var currentDistance = 0

    var onDragShouldStart : (() -> Boolean)? = null
    var onDragShouldFinish : (() -> Boolean)? = null
    var onDragStart : (() -> Unit)? = null
    var onDragOffset : ((Int) -> Unit)? = null
    // 是否取消， 是否向左
    var onDragFinish : ((Boolean, Boolean) -> Unit)? = null


    private var finishAnimator : Disposable? = null

    init {
        touchSlot = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // No gesture starts while a finish or cancel animation is running.
        if (finishAnimator != null) return false
        if (onDragShouldStart?.invoke() == false) return false
        Log.d("###ScrollContainer", "TouchIntercept:${ev.action}, ${ev.x}")
        when(ev.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouchX = ev.x.toInt()
                initialTouchY = ev.y.toInt()
                isDragging = false
                draggingEventIgnored = false
                onDragStartX = initialTouchX

                // Runs on every down, so listeners see a drag start and a zero offset even for
                // plain taps.
                onDragStart?.invoke()
                currentDistance = 0
                onDragging()
                tracker.clear()
            }

            MotionEvent.ACTION_MOVE -> {
                val x = ev.x
                val y = ev.y
                val yd = abs(y - initialTouchY).toInt()
                val xd = abs(x - initialTouchX).toInt()

                if (xd > touchSlot && !draggingEventIgnored) {
                    draggingEventIgnored = true
                    // Steals the gesture only if horizontal travel exceeds vertical with a single
                    // pointer down. For example, 20px right and 5px down past a slop of 8 starts a
                    // drag. Resetting onDragStartX to the current x makes the offset begin at 0
                    // rather than jump by the slop.
                    if (xd > yd && ev.pointerCount == 1) {
                        isDragging = true
                        onDragStartX = x.toInt()
                        return true
                    }
                }
            }
        }

        var handled = false
        try {
            // An IllegalArgumentException from the default handling is swallowed and treated as
            // not intercepting.
            handled = super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {

        }
        return handled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        Log.d("###ScrollContainer", "TouchEvent:${ev.action}")
        if (finishAnimator != null) return false
        if (this.isDragging) {
            val x = ev.x
            val distance = x - onDragStartX
            when(ev.action) {
                MotionEvent.ACTION_MOVE -> {
                    tracker.addMovement(ev)
                    // Velocity is in pixels per 100 ms, so the ±30 thresholds below mean 30px per
                    // 100 ms; only MOVE events are fed in.
                    tracker.computeCurrentVelocity(100)

                    currentDistance = distance.toInt()
                    onDragging()
                }

                MotionEvent.ACTION_UP -> {
                    // A fling whose sign matches the displacement finishes and one against it
                    // cancels. Slower releases finish past 40% of the width, e.g. 500px on a
                    // 1080px view is 0.46.
                    val percent = abs(distance / width)
                    val left = distance > 0.0f
                    Log.d("TouchEvent", "Percent:$percent, v:${tracker.xVelocity}")
                    if (tracker.xVelocity > 30f) {
                        if (left) { onDragFinish() }
                        else { onDragCancel() }
                    } else if (tracker.xVelocity < -30f) {
                        if (left) { onDragCancel() }
                        else { onDragFinish() }
                    } else if (percent > 0.4) {
                        onDragFinish()
                    } else {
                        onDragCancel()
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    onDragCancel()
                    tracker.recycle()
                    tracker = VelocityTracker.obtain()
                }
            }
            // While dragging, every event is consumed here and children get nothing.
            return true
        }
        return super.onTouchEvent(ev)
    }

    private fun onDragging() {
        onDragOffset?.invoke(currentDistance)
    }

    private fun onDragFinish() {
        // A false from onDragShouldFinish turns a finish into a snap back; null allows it.
        if (onDragShouldFinish?.invoke() == false) {
            onDragCancel()
            return
        }
        val distance = currentDistance
        // The target is a full width in the drag's direction; a distance of 0 targets -width.
        val offset = if (distance > 0) width else -width
        finishAnimator?.dispose()
        finishAnimator = springObservable(1.0, 10.0)
            .doFinally { this.finishAnimator = null }
            .doOnComplete {
                onDragOffset?.invoke(offset)
                onDragFinish?.invoke(false, distance < 0)
            }
            .subscribe {
                // Interpolates from the release point to the target, e.g. distance 300, width 1000
                // and a value of 0.5 give 650.
                currentDistance = (distance + (offset - distance) * it).roundToInt()
                onDragging()
            }
    }

    private fun onDragCancel() {
        val distance = currentDistance
        finishAnimator?.dispose()
        finishAnimator = springObservable(1.0, 10.0)
            .doFinally { this.finishAnimator = null }
            .doOnComplete {
                onDragOffset?.invoke(0)
                onDragFinish?.invoke(true, false)
            }
            .subscribe {
                // Shrinks the offset toward 0, e.g. distance 300 at a value of 0.5 gives 150;
                // completion then reports a cancel with the direction flag false.
                currentDistance = ((1 - it) * distance).roundToInt()
                onDragging()
            }
    }
}
