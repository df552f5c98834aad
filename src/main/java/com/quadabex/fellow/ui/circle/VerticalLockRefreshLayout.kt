/*
 * A SwipeRefreshLayout that lets mostly horizontal drags pass to its children instead of treating
 * them as pull-to-refresh.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 垂直刷新布局
 */
class VerticalLockRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    private var startX = 0f
    private var touchSlot = ViewConfiguration.get(context).scaledTouchSlop

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.rawX
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a move drifts sideways from the down point past the touch slop, this event
                // is not intercepted and the child keeps it.
                if (Math.abs(ev.rawX - startX) > touchSlot) return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
