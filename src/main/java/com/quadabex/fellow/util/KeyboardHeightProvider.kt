/*
 * Detects the soft keyboard by watching layout passes on the activity's decor view and comparing
 * the visible window height against the height first seen. The caller registers with
 * observer(true) and supplies a callback through onHeightChange. Each change in height is reported
 * as a pixel height plus a visible flag, where visible means the window shrank by more than 200
 * dp. Positive heights are also saved in the default MMKV store under "keyboard_height" on a
 * background thread.
 */
package com.quadabex.fellow.util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewTreeObserver
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.doAsync

class KeyboardHeightProvider(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private var isVisible = false
    private var mWindowHeight = 0
    private var onKeyboardHeightChangeListener: OnKeyboardHeightChangeListener? = null
    private val MIN_KEYBOARD_HEIGHT_DP = 200
    private var mScreenDensity: Float = Resources.getSystem().displayMetrics.density


    var activity: Activity = activity

    override fun onGlobalLayout() {
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)

        val keyboardHeight = rect.height()
        // The first layout pass only records the baseline height. It is never reset afterwards, so
        // every later height is measured against that first frame.
        if (mWindowHeight == 0) {
            mWindowHeight = keyboardHeight
        } else {
            if (mWindowHeight != keyboardHeight) {
                val softInputHeight = mWindowHeight - keyboardHeight
                // Pixels are converted to dp before the threshold test. At density 3.0, a 900 px
                // shrink is 300 dp and counts as visible; a 150 px shrink is 50 dp and does not.
                var dpHeight = softInputHeight / mScreenDensity

                if (dpHeight > MIN_KEYBOARD_HEIGHT_DP) {//超过200高度，视为键盘弹出
                    isVisible = true
                } else {
                    isVisible = false
                }
                onKeyboardHeightChangeListener?.onHeightChange(softInputHeight, isVisible)
            } else {
                // Once the frame is back at the baseline height, the hide is reported a single
                // time as (0, false); later passes at the same height stay silent.
                if (isVisible) {//弹出框处于可视状态就隐藏掉
                    isVisible = false
                    onKeyboardHeightChangeListener?.onHeightChange(0, false)
                }
            }
        }

    }

    /**
     * The same instance is added and removed, so removal matches the earlier registration.
     */
    fun observer(register: Boolean) {
        if (register) {
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
        } else {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    interface OnKeyboardHeightChangeListener {
        fun onHeightChange(height: Int, visible: Boolean)
    }

    var isKeyboardShowing = false

    /**
     * Until this is called the listener is null, and changes detected earlier are dropped.
     */
    fun onHeightChange(l: (height: Int, visible: Boolean) -> Unit) {
        onKeyboardHeightChangeListener = object : OnKeyboardHeightChangeListener {
            override fun onHeightChange(height: Int, visible: Boolean) {
                l(height, visible)
                // Zero and negative heights are not persisted, so the store keeps the last height
                // reported while the keyboard was open.
                if (height > 0) {
                    doAsync {
                        MMKV.defaultMMKV().encode("keyboard_height", height)
                    }
                }

            }
        }
    }


}
