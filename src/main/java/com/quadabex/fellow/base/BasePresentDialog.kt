/*
 * Shows a full-screen dialog whose content slides up from the bottom over a fading black mask.
 * Content is placed in container, which sits inside rootView. rootView and its full-size bgView
 * are both RootView instances, which turn a downward drag into following the finger and a tap into
 * dismissal. The drag path and the animated-dismiss path share the inDismiss flag, so only one of
 * them can dismiss the fragment. onCreateDialog builds the views, starts the show animation and
 * routes the back key to onBackPress.
 */
package com.quadabex.fellow.base

import android.animation.Animator
import android.animation.ObjectAnimator.ofFloat
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.withAlpha
import kotlin.math.abs
import kotlin.math.max

open class BasePresentDialog : AppCompatDialogFragment() {


    open fun dismissAnimated(completion: (()->Unit)? = null) {
        playDismissAnimation(completion)
    }

    fun show(context: Context) {
        // Accepts either a FragmentActivity or a ContextWrapper whose direct base context is one;
        // deeper wrapping is not unwrapped.
        var ac: FragmentActivity? = context as? FragmentActivity
                ?: (context as? ContextWrapper)?.baseContext as? FragmentActivity

        if (ac != null) {
            try {
                show(ac.supportFragmentManager, "")
            } catch (e: Exception) {
            }

        } else {
            Log.e("ErrorContext", "Context 必须是FragmentActivity")
        }

    }

    /// Views
    var presentContentHeight: Float? = null
    lateinit var rootView: RelativeLayout
    lateinit var bgView: RelativeLayout

    lateinit var container: RelativeLayout
    var displayMetrics: DisplayMetrics = DisplayMetrics()

    var isCancellable = true
    /**
     * Length in milliseconds of the dismiss slide only; the show slide uses its own fixed 600 ms.
     */
    var dismissDuration = 600.toLong()
    var backgroundMaskAlpha = 0.6f
    var disableBgDismiss = false
        /**
         * The JVM names of the property setters are changed so they do not clash with the explicit
         * setDisableBgDismiss and setEnableDragDismiss functions below.
         */
        @JvmName("disableBgDismiss") set

    var enableDragDismiss = true
        @JvmName("enableDragDismiss") set

    // Many dialogs call these setter forms.
    fun setDisableBgDismiss(disable: Boolean) { disableBgDismiss = disable }
    fun setEnableDragDismiss(enable: Boolean) { enableDragDismiss = enable }

    open fun playShowAnimation() {
        val duration = 600.toLong()

        // The mask fades from transparent to backgroundMaskAlpha over 400 ms while the content
        // slides.
        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(0.0f, backgroundMaskAlpha, 400L)
        }

        // The slide starts at presentContentHeight if set, otherwise at 1.01 × screen height, just
        // below the visible area, and ends at the rest position 0.
        val anim = Glider.glide(Skill.ExpoEaseOut, duration * 1.0f, ofFloat(container, "translationY",
                presentContentHeight ?: displayMetrics.heightPixels * 1.01f, 0f))
        anim.duration = duration
        anim.start()
    }

    /**
     * Set by either dismissal path and never cleared, so later drags or dismiss calls on this
     * instance are ignored.
     */
    private var inDismiss = false

    fun playDismissAnimation(completion: (()->Unit)?) {
        if (inDismiss) return
        inDismiss = true

        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(backgroundMaskAlpha, 0f, 400L)
        }

        // The slide starts from the current offset, which may already be partly dragged, and ends
        // at 1.05 × screen height, fully off screen.
        val anim = Glider.glide(Skill.ExpoEaseOut, dismissDuration * 1.0f, ofFloat(container, "translationY", container.translationY, (displayMetrics.heightPixels * 1.05f)))
        anim.duration = dismissDuration
        anim.start()

        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // The isAdded check keeps the fragment from being dismissed after it has already
                // been removed. The super call uses the base implementation, so a subclass
                // override of dismissAllowingStateLoss is skipped. completion still runs either
                // way.
                if (this@BasePresentDialog.isAdded) {
                    super@BasePresentDialog.dismissAllowingStateLoss()
                }
                completion?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })

    }

    @SuppressLint("ClickableViewAccessibility")
    open fun initViews() {
        // Fills displayMetrics, whose heightPixels sets the off-screen slide offsets; if there is
        // no activity, the height stays 0.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        rootView = RootView(context)
        rootView.backgroundColor = Color.BLACK.withAlpha(0)

        bgView = RootView(context).apply {
            this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // bgView is added before container, so container is drawn above it and gets touches first.
        // Touches that container's children do not consume fall through to the RootView handling
        // below.
        rootView.addView(bgView)


        container = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        rootView.addView(container)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // initViews must run first, because playShowAnimation reads the lateinit rootView and
        // container.
        initViews()
        playShowAnimation()

        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(rootView)

        dialog.window?.also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, code, ev ->
            var eventConsumed = false
            // Only the key-up of BACK is consumed. It goes to onBackPress instead of the dialog's
            // default cancel, so the exit is animated and respects isCancellable.
            if (ev.action == KeyEvent.ACTION_UP) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    onBackPress()
                    eventConsumed = true
                }
            }
            eventConsumed
        })

        return dialog
    }

    open fun onBackPress() {
        if (isCancellable) {
            dismissAnimated()
        }
    }

    open fun isOpaque(): Boolean {
        return true
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }

    private fun onDrag(deltaY: Float) {
        if (!enableDragDismiss) return
        // Clamped at 0, so an upward drag cannot lift the content above its rest position.
        container.translationY = max(0f, deltaY)
    }

    private fun onDragCancelled() {
        if (!enableDragDismiss) return
        // The return time scales with the distance left to travel, with a minimum of 100 ms. With
        // a height of 1000 and an offset of 200, it takes 600 × 0.2 = 120 ms; an offset of 50
        // gives 30, which is raised to 100 ms.
        val duration = max(100f, 600 * (container.translationY / container.height.toFloat()))
        val anim = Glider.glide(Skill.ExpoEaseOut, duration, ofFloat(container, "translationY", container.translationY, 0f))

        anim.duration = duration.toLong()
        anim.start()
    }

    private fun onDragFinished() {
        if (!enableDragDismiss) return
        if (inDismiss) return
        inDismiss = true

        if (isOpaque()) {
            rootView.playBackgroundColorAnimation(backgroundMaskAlpha, 0f, 400L)
        }

        // The time scales with the fraction still to cover. With a height of 1000 and an offset of
        // 200, it takes 600 × 0.8 = 480 ms; an offset of 900 gives 60, which is raised to 100 ms.
        val duration = max(100f, 600 * (1 - (container.translationY / container.height.toFloat())))
        val anim = Glider.glide(Skill.ExpoEaseOut, duration, ofFloat(container, "translationY", container.translationY, (displayMetrics.heightPixels * 1.05f)))

        anim.duration = duration.toLong()
        anim.start()

        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                if (this@BasePresentDialog.isAdded) {
                    // Unlike playDismissAnimation, this path has no completion callback to invoke.
                    super@BasePresentDialog.dismissAllowingStateLoss()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })

    }

    inner class RootView(context: Context?) : RelativeLayout(context) {

        private var draggingDown = false
        private var draggingEventIgnored = false
        private var onDragStartY = 0

        private var initialTouchX = 0
        private var initialTouchY = 0
        private var touchSlot = 0.0f
        private var tracker = VelocityTracker.obtain()

        init {
            isClickable = true
            // System touch slop in pixels; a vertical move must pass it before a drag is
            // recognised.
            touchSlot = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

            // Each new gesture clears the drag state left by the previous one.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                initialTouchX = ev.x.toInt()
                initialTouchY = ev.y.toInt()

                draggingDown = false
                draggingEventIgnored = false
                onDragStartY = 0
            } else if (ev.action == MotionEvent.ACTION_MOVE) {
                val touchX = ev.x
                val touchY = ev.y

                val yDiff = abs(touchY - initialTouchY).toInt()
                val xDiff = abs(touchX - initialTouchX).toInt()

                // Only the first move past the touch slop decides whether this is a drag-down
                if (yDiff.toFloat() > touchSlot && !draggingEventIgnored) {
                    draggingEventIgnored = true

                    // A drag-down needs mostly vertical, downward, single-finger movement.
                    // Intercepting hands the rest of the gesture to onTouchEvent; when drag
                    // dismiss is off, draggingDown is still set but onDrag does nothing.
                    if (yDiff > xDiff && touchY > initialTouchY && ev.pointerCount == 1) {
                        draggingDown = true
                        onDragStartY = touchY.toInt()
                        return enableDragDismiss
                    }
                }
            }

            var ret = false

            try {
                ret = super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
            }

            return ret
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            Log.d("TouchEvent", ev.action.toString())

            if (draggingDown) {

                // The offset is measured from where the drag was recognised, not from the down
                // point, so the content does not jump by the slop distance.
                val ty = (ev.y - onDragStartY)

                when (ev.action) {
                    MotionEvent.ACTION_MOVE -> {
                        tracker.addMovement(ev)
                        // Velocity is in pixels per 100 ms. Positive values mean downward, and the
                        // flick thresholds below are ±2.
                        tracker.computeCurrentVelocity(100)
                        Log.d("Dialog", ty.toString() + ", " + ev.y.toString() + ", " + onDragStartY.toString() + ", " + tracker.yVelocity.toString())
                        this@BasePresentDialog.onDrag(ty)
                    }
                    MotionEvent.ACTION_UP -> {

                        val deltaY = ty
                        // With no clear flick, releasing past 30% of this view's height dismisses.
                        // For example, dragging 350 px on a 1000 px view gives 0.35, so the dialog
                        // dismisses; 250 px gives 0.25, so it springs back.
                        val progress = max(0f, deltaY / height)

                        if (tracker.yVelocity > 2f) {
                            this@BasePresentDialog.onDragFinished()
                        } else if (tracker.yVelocity < -2f){
                            this@BasePresentDialog.onDragCancelled()
                        } else if (progress > 0.3) {
                            this@BasePresentDialog.onDragFinished()
                        } else {
                            this@BasePresentDialog.onDragCancelled()
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        this@BasePresentDialog.onDragCancelled()
                    }
                }
                return true
            } else {

                // A tap that is not a drag dismisses the dialog unless disableBgDismiss is set.
                if (ev.action == MotionEvent.ACTION_UP) {
                    if (!disableBgDismiss) {
                        dismissAnimated()
                    }
                }

                return super.onTouchEvent(ev)
            }
        }
    }
}
