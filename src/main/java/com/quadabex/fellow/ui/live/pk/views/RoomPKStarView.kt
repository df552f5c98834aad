/*
 * Shows the room's PK panels in one FrameLayout container and lets the user drag the whole view
 * vertically. Each pk assignment adds or removes a match panel (match_seconds present and
 * LiveCenter.isMeLiving()) and a PKing panel (star present), then hides the view when neither
 * remains. A single-finger move past the touch slop is intercepted, applied through translationY
 * and reported on release through onDragFinished.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.clearPK

class RoomPKStarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Every assignment, even of the same object, re-runs reloadPK so the child panels follow the
     * new value.
     */
    var pk: RoomPK? = null
            set(value) {
                field = value
                reloadPK()
            }

    var container: FrameLayout = FrameLayout(context)
    private var viewPK: RoomPKStarViewPKing? = null
    private var viewMatch: RoomPKStarViewMatch? = null
    private var touchSlot: Float = 0f

    init {
        // A 108dp outer width minus 6dp padding on each side leaves exactly the 96dp given to the
        // container below.
        layoutParams = ViewGroup.LayoutParams(108.dp, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(6.dp, 6.dp, 6.dp, 6.dp)
        orientation = LinearLayout.VERTICAL
        isClickable = true
        isFocusableInTouchMode = true
        touchSlot = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

        container.apply {
            isClickable = true
            isFocusableInTouchMode = true
        }


        addView(container, LayoutParams(96.dp, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun reloadPK() {
        // Matching runs first, so when both panels exist the match panel is the container's first
        // child and the PKing panel is added over it.
        checkMatching()
        checkStar()

        this.invisibleIf(container.childCount == 0)
    }

    private fun checkStar() {
        if (pk?.star != null) {
            // Replace the PK view when it shows a different star
            if (viewPK?.pk?.star != null && viewPK?.pk?.star?.id != pk?.star?.id) {
                viewPK?.removeFromSuperview()
                viewPK = null
            }

            // The panel is reused while the star id is unchanged, so only its pk is refreshed; its
            // onFinish clears the PK through LiveCenter.
            if (viewPK == null) {
                viewPK = RoomPKStarViewPKing(context)
                container.addView(viewPK)
                viewPK?.onFinish = {
                    LiveCenter.clearPK()
                }
            }

            viewPK?.pk = pk

        } else {
            viewPK?.removeFromSuperview()
            viewPK = null
        }
    }

    private fun checkMatching() {
        if (pk?.match_seconds != null && LiveCenter.isMeLiving()) {
            if (viewMatch == null) {
                viewMatch = RoomPKStarViewMatch(context)
                viewMatch?.pk = pk
                container.addView(viewMatch)
            }
        } else {
            viewMatch?.removeFromSuperview()
            viewMatch = null
        }
    }

    private var draggingDown = false
    private var draggingEventIgnored = false
    private var initialTranslationY: Float = 0f
    private var initialTouchY: Int = 0
    private var onDragStartY: Int = 0

    var onDragFinished: (() -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        Log.d("###", "${ev.action}, ${ev.y}")

        when {
            ev.action == MotionEvent.ACTION_DOWN -> {
                // Raw screen Y is used because translationY moves this view, which would shift
                // view-relative coordinates during the drag.
                initialTouchY = ev.rawY.toInt()
                initialTranslationY = this.translationY
                draggingDown = false
                draggingEventIgnored = false
                onDragStartY = 0

                this.parent.requestDisallowInterceptTouchEvent(true)
            }
            ev.action == MotionEvent.ACTION_MOVE -> {
                // Take over the gesture once a single-finger move passes the touch slop
                if (Math.abs(ev.rawY - initialTouchY).toInt() > touchSlot && !draggingEventIgnored) {
                    // This is set on the first move past the slop whatever the pointer count, so a
                    // multi-finger move is judged once and cannot become a drag later in the same
                    // gesture.
                    draggingEventIgnored = true

                    if (ev.pointerCount == 1) {
                        draggingDown = true
                        onDragStartY = ev.rawY.toInt()
                        // Returning true takes the stream from the children, and the following
                        // events go to onTouchEvent.
                        return true
                    }
                }
            }
            ev.action == MotionEvent.ACTION_UP -> {
                this.parent.requestDisallowInterceptTouchEvent(false)
            }
        }

        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
        }

        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        Log.d("###", "Touch:${ev.action}, ${ev.y}")
        if (draggingDown) {
            when (ev.action) {
                MotionEvent.ACTION_UP -> {
                    onDragFinished?.invoke()
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                MotionEvent.ACTION_MOVE -> {
                    // The view follows the finger in either direction: starting at translation 0
                    // with a touch at raw Y 500, moving to 620 sets translationY to 120.
                    translationY = initialTranslationY + (ev.rawY - initialTouchY)
                }
            }
        }

        return super.onTouchEvent(ev)
    }
}
