/*
 * Shows a full-screen overlay inside an activity's decor content view, where a content container
 * slides up from below over a fading black mask and slides back down to be removed. show builds
 * the views once, attaches the root view and starts the show animation. Dismissal comes from
 * dismissAnimated, a tap on the background, the back handler or a downward drag that the inner
 * root view detects, and every path ends in finishDismiss, which detaches the root view and runs
 * queued completions. The shared inDismiss flag keeps a second dismissal from starting while one
 * runs, and a later show cancels the dismiss animation and clears the flag. Subclasses fill the
 * container and override the open hooks.
 */
package com.quadabex.fellow.base

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.util.KeyboardUtil
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.withAlpha
import kotlin.math.abs
import kotlin.math.max

open class BasePresentViewDialog {
    /**
     * Reads decorView, so using it before the first show() throws, because lateinit decorView is
     * still unset.
     */
    val context: Context get() { return decorView.context }
    var isShowing = false
    var disableBgDismiss = false
    /**
     * When set, the show slide starts this far below rest instead of at contentHeight * 1.01.
     */
    var presentContentHeight : Float? = null
    /**
     * show() overwrites this with the decor height, or the screen height if the decor height is 0,
     * and both slides use it as the off-screen distance.
     */
    var contentHeight = 500.dp
    var dismissDuration: Long = 600
    var backgroundMaskAlpha: Float = 0.6f
    var enableDragDismiss = true
    /**
     * Set when any dismissal starts and cleared only by playShowAnimation, so it stays true after
     * the root view is removed until the next show.
     */
    private var inDismiss = false
    /**
     * Views are built once and the same instances are reattached on later shows.
     */
    private var hasInit = false

    private var animation: ValueAnimator? = null
    private var dismissAnimation: ValueAnimator? = null
    /**
     * Completions from dismiss requests that arrive while a dismissal is already running;
     * finishDismiss drains them.
     */
    private val pendingCompletions = mutableListOf<() -> Unit>()

    lateinit var decorView: ViewGroup
    lateinit var rootView: RelativeLayout
    lateinit var bgView: RelativeLayout
    lateinit var container: RelativeLayout

    /**
     * inDismiss is read before playDismissAnimation sets it, so repeated calls during one
     * dismissal run onDismiss only for the first.
     */
    open fun dismissAnimated(completion: (()->Unit)? = null) {
        Log.d("###", "dismissAnimated:${this}")
        val alreadyDismissing = inDismiss
        playDismissAnimation(completion)
        if (!alreadyDismissing) {
            onDismiss()
        }
    }

    fun dismissAllViewDialogs() {
        dismissAnimated()
        (context as? BaseActivity<*>)?.let {
            it.dismissAllViewDialogs()
        }
    }

    /**
     * isShowing is cleared as soon as a dismissal starts, so calling show during a dismiss slide
     * goes ahead and playShowAnimation cancels that slide.
     */
    fun show(context: Context) {
        if (isShowing) {
            return
        }
        if (context is Activity) {
            decorView = context.decorContentView()
            contentHeight = decorView.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
            if (!hasInit) {
                initViews(context)
                hasInit = true
            }
            // On the first show, initViews has already attached the root view; later shows
            // reattach it after finishDismiss detached it.
            if (rootView.parent == null) {
                decorView.addView(rootView, ViewGroup.LayoutParams(-1, -1))
            }
            isShowing = true
            playShowAnimation()
            onShow()
            KeyboardUtil.hideKeyboard(decorView)
        } else {
            Log.e("ErrorContext", "Context Activity")
        }
    }

    open fun playShowAnimation() {
        inDismiss = false
        // Cancelling here stops a running dismiss slide from reaching finishDismiss, because its
        // cancel handler removes the listeners.
        dismissAnimation?.cancel()
        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(
                0f, backgroundMaskAlpha, 400
            )
        }
        // Example: with contentHeight 2000 and no presentContentHeight, the container starts 2020
        // px down and eases up to 0 over 600 ms.
        animation = Glider.glide(
            Skill.ExpoEaseOut,
            600f,
            ObjectAnimator.ofFloat(container, "translationY", *floatArrayOf(presentContentHeight?.toFloat() ?: (contentHeight * 1.01f), 0f))
        )
        animation?.duration = 600
        animation?.start()
        // The listener is added after start, and the cancelled flag makes didShow run only when
        // the slide finishes uninterrupted, not when a dismissal cancels it.
        animation?.addListener(object : Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                this@BasePresentViewDialog.animation = null
                if (!cancelled) {
                    didShow()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Does not call onDismiss itself. The slide starts from the current translationY, so a
     * half-finished show or a partial drag continues from where the container is.
     */
    fun playDismissAnimation(completion: (() -> Unit)?) {
        isShowing = false
        // A second request during a dismissal only queues its completion. Queued completions run
        // inside finishDismiss, which is before the first caller's completion.
        if (inDismiss) {
            completion?.let { pendingCompletions.add(it) }
            return
        }
        inDismiss = true
        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(
                alphaFrom = backgroundMaskAlpha,
                alphaTo = 0f,
                duration = 400
            )
        }
        // Stops the show slide so that two animators do not drive translationY at once.
        animation?.cancel()
        dismissAnimation = Glider.glide(
            Skill.ExpoEaseOut,
            dismissDuration.toFloat(),
            ObjectAnimator.ofFloat(
                container,
                "translationY",
                *floatArrayOf(container.translationY, contentHeight * 1.05f)
            )
        )
        Log.d("###", "dismissAnimatedStart:${this}")
        dismissAnimation?.duration = dismissDuration
        dismissAnimation?.start()
        dismissAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                Log.d("###", "dismissAnimatedEnd:${this@BasePresentViewDialog}")
                finishDismiss()
                completion?.invoke()
                this@BasePresentViewDialog.dismissAnimation = null
            }

            // Removing the listeners here means a cancelled dismissal does not go on to detach the
            // root view or run completions.
            override fun onAnimationCancel(animation: Animator) {
                this@BasePresentViewDialog.dismissAnimation = null
                animation.removeAllListeners()
                Log.d("","")
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Layers are stacked in order: a transparent full-screen root, a clickable full-size
     * background that dismisses on tap unless disableBgDismiss is set, and then the full-size
     * container on top. Overrides that add content need the super call first, because it creates
     * the container.
     */
    open fun initViews(context: Context) {
        rootView = RootView(context)
        rootView.backgroundColor = Color.BLACK.withAlpha(0)
        decorView.addView(rootView, ViewGroup.LayoutParams(matchParent, matchParent))
        bgView = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(-1, -1)
            isClickable = true
        }
        bgView.onClick {
            if (disableBgDismiss) {
                return@onClick
            }
            dismissAnimated()
        }
        rootView.addView(bgView)
        container = RelativeLayout(context).apply { layoutParams = RelativeLayout.LayoutParams(-1, -1) }
        (rootView as ViewGroup).addView(container)
    }

    /**
     * The list is copied and cleared before running it, so a completion that asks to dismiss again
     * can queue a new entry without disturbing the loop; that entry waits for the next
     * finishDismiss.
     */
    private fun finishDismiss() {
        rootView.removeFromSuperview()
        onFinishDismiss()
        val completions = pendingCompletions.toList()
        pendingCompletions.clear()
        completions.forEach { it() }
        Log.d("###", "dismissAnimatedRemoveView:${this}")
    }

    /**
     * Turns a downward single-finger drag into container movement, and treats an unconsumed tap
     * release as a dismiss.
     */
    inner class RootView(context: Context): RelativeLayout(context) {
        private var tracker = VelocityTracker.obtain()
        /**
         * System touch slop in pixels; movement below it is not yet classified as a drag.
         */
        private var touchSlot = 0f
        init {
            isClickable = true
            isFocusableInTouchMode = true
            touchSlot = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        }

        /**
         * Starts a dismissal and returns true; while a dismissal is already running, it returns
         * false and does nothing.
         */
        fun onBackPressed(): Boolean {
            return if (!inDismiss) {
                dismissAnimated()
                true
            } else {
                false
            }
        }

        private var onDragStartY = 0
        private var draggingDown = false
        private var initialTouchX = 0
        private var initialTouchY = 0
        /**
         * Set when the first move past the slop is judged, so each gesture is classified once,
         * whether or not it became a drag.
         */
        private var draggingEventIgnored = false

        /**
         * True only when a scrolled scroll view exists and the touch falls inside its on-screen
         * bounds; drag detection is then skipped so the content can scroll back up instead.
         */
        private fun hasVisibleScrollingView(ev: MotionEvent): Boolean {
            val visibleScrollingView = findVisibleScrollView(this)
            return if (visibleScrollingView != null) {
                Log.d("Touch", "ScrollView:${visibleScrollingView}")
                val location = IntArray(2)
                visibleScrollingView.getLocationOnScreen(location)
                val withinBounds =
                    Rect(location[0], location[1], location[0] + visibleScrollingView.width, location[1] + visibleScrollingView.height)
                        .contains(ev.rawX.toInt(), ev.rawY.toInt())
                if (!withinBounds) {
                    false
                } else {
                    Log.d("Touch", "ScrollingView:${visibleScrollingView}")
                    true
                }
            } else {
                false
            }
        }

        /**
         * Searches depth first over visible children. The first ScrollView, RecyclerView or
         * EditText found in a group decides that group: it is returned if scrolled past its top,
         * otherwise the group yields null and the parent goes on with its next children.
         */
        private fun findVisibleScrollView(view: ViewGroup, depth: Int = 0): View? {
            for (child in view.children) {
                if (child.visibility != View.VISIBLE) {
                    continue
                }
                when (child) {
                    is ScrollView -> return if (child.scrollY > 0) child else null
                    is RecyclerView -> return if (child.computeVerticalScrollOffset() > 0) child else null
                    is EditText -> return if (child.scrollY > 0) child else null
                    is ViewGroup -> {
                        val result = findVisibleScrollView(child, depth + 1)
                        if (result != null) {
                            return result
                        }
                    }
                }
            }
            return null
        }

        /**
         * Example with slop 24: down at (50,100), then a move to (55,130) gives deltaY 30 > 24, 30
         * > 5 and downward movement, so this is a drag. The drag start becomes y 130, so the
         * container does not jump by the slop distance.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            Log.d("###", "${ev.action}, ${ev.y}")
            if (!hasVisibleScrollingView(ev)) {
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    initialTouchX = ev.x.toInt()
                    initialTouchY = ev.y.toInt()
                    draggingDown = false
                    draggingEventIgnored = false
                    onDragStartY = 0
                } else if (ev.action == MotionEvent.ACTION_MOVE) {
                    val deltaX = abs(ev.x - initialTouchX).toInt()
                    val deltaY = abs(ev.y - initialTouchY).toInt()
                    if (deltaY > touchSlot && !draggingEventIgnored) {
                        draggingEventIgnored = true
                        if (deltaY > deltaX && ev.y > initialTouchY && ev.pointerCount == 1) {
                            draggingDown = true
                            onDragStartY = ev.y.toInt()
                            return enableDragDismiss
                        }
                    }
                }
            }
            // An IllegalArgumentException from the default handling is treated as not
            // intercepting.
            return try {
                super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                false
            }
        }

        /**
         * computeCurrentVelocity(100) gives pixels per 100 ms. On release, a velocity above 4
         * finishes the dismissal, below -2 cancels it, and otherwise the distance decides: deltaY
         * 400 on a height of 1000 gives 0.4 > 0.3, which finishes.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            Log.d("TouchEvent", "${ev.action}")
            if (draggingDown) {
                val deltaY = ev.y - onDragStartY
                when (ev.action) {
                    MotionEvent.ACTION_MOVE -> {
                        tracker.addMovement(ev)
                        tracker.computeCurrentVelocity(100)
                        Log.d(
                            "Dialog",
                            "${deltaY}, ${ev.y}, ${onDragStartY}, ${tracker.yVelocity}"
                        )
                        onDrag(deltaY)
                    }
                    MotionEvent.ACTION_UP -> {
                        val positionChange = max(0f, deltaY / height)
                        val velocity = tracker.yVelocity
                        if (velocity > 4) {
                            onDragFinished()
                        } else if (velocity < -2) {
                            onDragCancelled()
                        } else if (positionChange > 0.3) {
                            onDragFinished()
                        } else {
                            onDragCancelled()
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        onDragCancelled()
                    }
                }
                return true
            } else {
                // Not dragging: a release that no child consumed dismisses, unless
                // disableBgDismiss is set.
                if (ev.action == MotionEvent.ACTION_UP) {
                    if (disableBgDismiss) {
                        return super.onTouchEvent(ev)
                    }
                    dismissAnimated()
                    return super.onTouchEvent(ev)
                }
                return super.onTouchEvent(ev)
            }
        }
    }

    /**
     * Clamped at 0, so dragging above the start point never lifts the container above its rest
     * position.
     */
    private fun onDrag(deltaY: Float) {
        if (!enableDragDismiss) {
            return
        }
        container.translationY = max(0f, deltaY)
    }

    private fun onDragCancelled() {
        if (!enableDragDismiss) {
            return
        }
        // Duration scales with the remaining distance, with a minimum of 100 ms: translationY 300
        // on a height of 1000 gives 180 ms. isShowing and inDismiss are left unchanged.
        val duration = max(100f, (container.translationY / container.height) * 600)
        val animator = Glider.glide(Skill.ExpoEaseOut, duration,
            ObjectAnimator.ofFloat(
                container,
                "translationY",
                *floatArrayOf(container.translationY, 0f)
            )
        )
        animator.duration = duration.toLong()
        animator.start()
    }

    /**
     * A separate dismissal path that sets the same flags and calls onDismiss itself. Its end runs
     * finishDismiss with no caller completion, only any queued ones.
     */
    private fun onDragFinished() {
        if (!enableDragDismiss) {
            return
        }
        if (inDismiss) {
            return
        }
        isShowing = false
        inDismiss = true
        onDismiss()
        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(
                alphaFrom = backgroundMaskAlpha,
                alphaTo = 0f,
                duration = 400
            )
        }
        // Example: translationY 300 on a height of 1000 gives (1 - 0.3) * 600 = 420 ms. Storing
        // the animator in dismissAnimation lets a later show cancel it.
        val dismissDuration = max(100f, (1 - (container.translationY / container.height)) * 600)
        val animator = Glider.glide(Skill.ExpoEaseOut, dismissDuration,
            ObjectAnimator.ofFloat(
                container,
                "translationY",
                *floatArrayOf(container.translationY, contentHeight * 1.05f)
            )
        )
        animator.duration = dismissDuration.toLong()
        dismissAnimation = animator
        animator.start()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                this@BasePresentViewDialog.dismissAnimation = null
                finishDismiss()
            }

            override fun onAnimationCancel(animation: Animator) {
                this@BasePresentViewDialog.dismissAnimation = null
                animation.removeAllListeners()
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Runs when a dismissal begins through dismissAnimated or a finished drag, once per dismissal.
     */
    open fun onDismiss() {}

    /**
     * Runs after the root view is detached and before any completions.
     */
    open fun onFinishDismiss() {}

    open fun onShow() {}

    /**
     * Returning false skips both mask fades, so the root view stays transparent.
     */
    open fun isOpaque() = true

    /**
     * Runs only after a show slide ends without being cancelled.
     */
    open fun didShow() {

    }
}
