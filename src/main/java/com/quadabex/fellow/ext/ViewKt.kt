/*
 * Extension helpers for Android views that switch visibility, clip outlines, add and detach views,
 * show and hide the keyboard, style picker dialogs, turn text and click callbacks into Flows, and
 * run value animators. Every function acts on its receiver at the moment it is called and keeps no
 * state of its own. The Flow builders register a listener when collection starts and remove it
 * when collection ends.
 */
package com.quadabex.fellow.ext

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.view.BasePickerView
import com.quadabex.taowo.R
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onStart

/**
 * 是否隐藏
 */
fun View.goneIf(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

/**
 * 是否显示
 */
fun View.visibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * 是否显示
 */
fun View.showIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * 是否显示
 */
fun View.invisibleIf(invisible: Boolean) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

/**
 * 是否移除
 */
fun View.removeIf(remove: Boolean) {
    (parent as? ViewGroup)?.let {
        // Does nothing when remove is false or when the parent is missing or is not a ViewGroup.
        if (remove) {
            it.removeView(this)
        }
    }
}

/**
 * 圆角
 * @param radius Int
 */
fun View.clipCorner(radius: Int) {
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // The outline tracks the view's current size each time it is queried, so it stays
            // right after the view is resized.
            outline?.setRoundRect(0, 0, view!!.width, view.height, radius.toFloat())
        }
    }
}

/**
 * 圆角
 * @param radius Int
 */
fun View.clipTopCorner(radius: Int) {
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // The rectangle reaches radius pixels below the bottom edge, so the lower rounded
            // corners fall outside the view and only the top corners show; a 200x100 view with
            // radius 16 gets the rect (0,0,200,116).
            outline?.setRoundRect(0, 0, view!!.width, view.height + radius, radius.toFloat())
        }
    }
}

/**
 * 缩放
 * @param x Float
 * @param y Float
 */
fun View.setScale(x: Float, y: Float) {
    scaleX = x
    scaleY = y
}

/**
 * 缩放
 * @param scale Float
 */
fun View.setScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

fun View.removeFromSuperview() {
    (parent as? ViewGroup)?.let {
        it.removeView(this)
    }
}

/**
 * 添加当前不存在的View
 */
fun ViewGroup.safeAddView(
    view: View,
    index: Int = -1,
    layoutParams: ViewGroup.LayoutParams? = null
) {
    // Adds the view only if it has no parent, because adding a view that already has a parent
    // throws. An index of -1 appends it at the end.
    if (view.parent == null) {
        if (layoutParams == null) {
            addView(view, index)
        } else {
            addView(view, index, layoutParams)
        }

    }
}

/** 设置view显示为VISIBLE ：View.GONE、View.INVISIBLE */
fun View.visible() {
    visibility = View.VISIBLE
}

/** 设置view显示为INVISIBLE ：View.VISIBLE、View.GONE */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/** 设置view显示为GONE ：View.VISIBLE、View.INVISIBLE */
fun View.gone() {
    visibility = View.GONE
}

/**
 * 为该控件提供动画
 */
fun SwipeRefreshLayout.config() {
    setColorSchemeResources(R.color.mainColor)
}

fun View.getActivity(): AppCompatActivity {
    var context = this.context
    // Walks the chain of wrapped contexts through baseContext until it reaches an
    // AppCompatActivity.
    while (context is ContextWrapper) {
        if (context is AppCompatActivity) {
            return context
        }
        context = context.baseContext
    }
    // If no AppCompatActivity is found, this cast throws, so the view must belong to such an
    // activity.
    return context as AppCompatActivity
}

/**
 * 释放资源
 */
fun ImageView.release() {
    val drawable = drawable
    if (drawable is BitmapDrawable) {
        val bitmap = drawable.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            // Detaches the bitmap before recycling it so the view never draws a recycled bitmap.
            setImageBitmap(null)
            bitmap.recycle()
        }
    }
}

/**
 * 隐藏键盘
 */
fun View.hideKeyboard() {
    clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
    if (imm is InputMethodManager) {
        // The window token comes from the view's attachment to a window.
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }
}

/**
 * 显示键盘
 */
fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
    if (imm is InputMethodManager) {
        this.requestFocus()
        imm.showSoftInput(this, 0)
    }
}

infix fun View.onClick(handler: () -> Unit) {
    setOnClickListener {
        handler()
    }
}

fun View.onFocusChange(handler: (View, Boolean) -> Unit) {
    setOnFocusChangeListener { view, hasFocus ->
        handler(view, hasFocus)
    }
}

fun BasePickerView.buildPickerView() {
    var view = dialogContainerLayout
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the container spans the full width and sits at
    // the bottom.
    var layoutParams = FrameLayout.LayoutParams(
        -1,
        -2,
        Gravity.BOTTOM
    )
    layoutParams.leftMargin = 0
    layoutParams.rightMargin = 0
    view.layoutParams = layoutParams

    var dialog = dialog
    var dialogWindow = dialog.window
    if (dialogWindow != null) {
        // Makes the dialog window full width, slides it in from the bottom and dims the screen
        // behind it only lightly.
        dialogWindow.attributes.width = -1
        dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
        dialogWindow.setGravity(Gravity.BOTTOM)
        dialogWindow.setDimAmount(0.1f);
    }
}

// 文本变化用Flow监听
fun EditText.textChangeFlow(): Flow<CharSequence> = callbackFlow<CharSequence> {
    val listener = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // trySend does not suspend, so the UI thread callback never blocks on a slow
            // collector.
            trySend(s)
        }

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    }
    addTextChangedListener(listener)
    awaitClose {
        // Runs when the collector cancels, so the watcher does not outlive the collection.
        removeTextChangedListener(listener)
    }
}.onStart {
    // Emits the current text first so collectors get a value before the first edit.
    emit(text)
}

// 点击事件用Flow监听
fun View.clickFlow(): Flow<Unit> = callbackFlow<Unit> {
    // Replaces any click listener already on the view; on close the view is left with no click
    // listener at all.
    setOnClickListener {
        trySend(Unit)
    }
    awaitClose {
        setOnClickListener(null)
    }
}

fun View.playAlphaAnimation(to: Float, duration: Long = 300) {
    // Starts from the view's current alpha, so calling it during a fade continues from where the
    // view is now.
    val valueAnimator = ValueAnimator.ofFloat(alpha, to)

    //2.设置动画的播放时长
    valueAnimator.duration = duration
    valueAnimator.addUpdateListener { valueAnimator ->
        alpha = valueAnimator.animatedValue as Float
    }
    //3.执行动画
    valueAnimator.start()
}


fun View.playBackgroundColorAnimation(alphaFrom: Float, alphaTo: Float, duration: Long) {
    // Maps alpha from the 0 to 1 range onto 0 to 255 over black; 0.5 gives (0.5*255).toInt() =
    // 127, which truncates 127.5.
    var from = Color.argb((alphaFrom*255).toInt(), 0, 0, 0)
    var to = Color.argb((alphaTo*255).toInt(), 0, 0, 0)

    val valueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), from, to)

    //2.设置动画的播放时长
    valueAnimator.duration = duration
    valueAnimator.addUpdateListener { valueAnimator ->
        setBackgroundColor(valueAnimator.animatedValue as Int)
    }
    //3.执行动画
    valueAnimator.start()
}

fun View.playBackgroundColorAnimation(from: Color, to: Color, duration: Long) {

    // ArgbEvaluator blends each channel separately, alpha included.
    val valueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), from.toArgb(), to.toArgb())

    //2.设置动画的播放时长
    valueAnimator.duration = duration
    valueAnimator.addUpdateListener { valueAnimator ->
        setBackgroundColor(valueAnimator.animatedValue as Int)
    }
    //3.执行动画
    valueAnimator.start()
}

fun View.setOnVeryLongClickListener(listener: () -> Unit) {
    setOnTouchListener(object : View.OnTouchListener {
        // The press must be held for 5000 ms before the listener fires.
        private val longClickDuration = 5000L
        // The handler runs on the looper of the thread that sets the listener.
        private val handler = Handler()
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // 按下时延迟触发长按事件
                handler.postDelayed({
                    listener.invoke()
                    v?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                }, longClickDuration)
            } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                // 抬起时取消长按事件
                handler.removeCallbacksAndMessages(null)
            }
            // Returning false leaves the event unconsumed, so normal click and press handling
            // still runs.
            return false
        }
    })
}

fun TextView.drawable(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    // A resource id of 0 leaves that side without a drawable.
    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
}


fun View.rotateForever(duration: Long = 3000) {
    // Pivots at the view's center and turns one full circle per duration.
    val rotateAnimation = RotateAnimation(
        0f, 360f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        setDuration(duration)
        // The linear interpolator keeps the speed constant, so there is no visible pause between
        // turns.
        interpolator = LinearInterpolator()
        // The rotation repeats until the animation is cleared or replaced.
        repeatCount = Animation.INFINITE
    }
    startAnimation(rotateAnimation)
}
