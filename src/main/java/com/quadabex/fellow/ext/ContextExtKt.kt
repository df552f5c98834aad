/*
 * Gathers Context, Activity and Fragment helpers for screen metrics, status-bar styling, clipboard
 * copy, resource lookup and coroutine launching. Most are thin wrappers over Android resources and
 * window flags. getActivity unwraps context wrappers to find the hosting activity, and the
 * Fragment launch ties coroutine work to the fragment's lifecycle with error and completion
 * callbacks.
 */
package com.quadabex.fellow.ext

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.leaf.library.StatusBarUtil
import com.quadabex.fellow.util.ToastUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

fun Context.screenHeight(): Int = resources.displayMetrics.heightPixels

fun Context.statusBarHeight(): Int {
    // The height is looked up by name among the platform's own dimen resources; getIdentifier
    // returns 0 when no such name exists.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
}

inline fun Context.copyToClipboard(content: String) {
    val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cmb.setPrimaryClip(ClipData.newPlainText("label", content))
    // Every copy shows an info toast, so callers do not need their own confirmation.
    ToastUtil.showInfo("已复制到剪切板")
}

/**
 * 设置页面全屏显示
 *
 * @param isLight 状态栏内容是否为浅色
 */
fun AppCompatActivity.setFullScreenStyle(isLight: Boolean = true) {
    if (isLight) {
        StatusBarUtil.setLightMode(this)
    }
    // The assignments below replace the whole systemUiVisibility value, so any flags set earlier
    // are dropped. LAYOUT_FULLSCREEN lets content draw under the transparent status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        window.statusBarColor = Color.TRANSPARENT
        if (isLight) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        // LIGHT_STATUS_BAR is included only on this branch, when isLight is false.
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    } else {
        // Below API 26 the library makes the window transparent instead of setting the flags
        // directly.
        StatusBarUtil.setTransparentForWindow(this)
    }
}

inline fun Context.getMipMapResourceId(name: String): Int {
    return resources.getIdentifier(name, "mipmap", packageName)
}

inline fun Activity.decorContentView(): ViewGroup {
    return window.decorView.findViewById(android.R.id.content)
}

inline fun Context.getActivity(): AppCompatActivity? {
    var ctx = this
    // Walks the baseContext chain until an AppCompatActivity appears, returning null for contexts
    // such as the application context.
    while (ctx is ContextWrapper) {
        if (ctx is AppCompatActivity) {
            return ctx
        }
        ctx = ctx.baseContext
    }
    return null
}

inline fun AppCompatActivity.isTerminated(): Boolean {
    return isFinishing || isDestroyed
}

inline fun Fragment.launch(
    noinline block: suspend CoroutineScope.() -> Unit,
    noinline onError: (Throwable) -> Unit = {},
    noinline onComplete: () -> Unit = {}
): Job = this.lifecycleScope.launch(CoroutineExceptionHandler { _, it ->
    onError(it)
}) {
    // The finally block runs onComplete on success, failure or lifecycle cancellation, and it runs
    // before the handler passes an uncaught exception to onError. Cancellation is not sent to
    // onError.
    try {
        block()
    } finally {
        onComplete()
    }
}
