/*
 * Keeps sideways drags from starting a pull-to-refresh. It records where each touch goes down,
 * then on every move stops intercepting whenever the horizontal distance from that point is at
 * least the vertical distance, leaving the gesture to a child such as a pager. All other events,
 * and mostly vertical moves, go through SwipeRefreshLayout's own interception logic.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * 描述：嵌套在ViewPager外层的SwipeRefreshLayout在横向滑动时，很容易会同时触发自己的滑动，
 * 此时若Layout的第一个子View是ViewPager，那么ViewPager的左右滑动就会和SwipeRefreshLayout的上下滑动发生冲突
 * 所以需要自己修改 onInterceptTouchEvent 方法中的拦截逻辑，使手指左右滑动时可以交由 ViewPager 分发，而手指上下滑动才由 SwipeRefreshLayout 自己处理
 */
class RefreshLayoutWithViewPager : SwipeRefreshLayout {
    /**
     * Down-point coordinates, overwritten on every ACTION_DOWN and read by later moves of the same
     * gesture.
     */
    private var mLastX = 0f
    private var mLastY = 0f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = event.x
                mLastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val disX = x - mLastX
                val disY = y - mLastY
                // Distances run from the down point, not from the previous move: 30 px right and
                // 10 px down returns false, and an exact tie also goes to the child.
                if (abs(disX) >= abs(disY)) {
                    return false
                }
            }
            else -> {
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
