/*
 * Measures keyboard height with an invisible popup window set to adjust-resize; when the keyboard
 * opens, the popup's resizable view shrinks and the bottom of its visible frame moves up. onResume
 * attaches the layout listener and shows the popup once the content view has a window; onPause
 * detaches the listener and dismisses the popup. Each new height goes to listener, and heights
 * above 100 px are also stored in MMKV under "keyboard_height".
 */
package com.quadabex.fellow.util

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import com.tencent.mmkv.MMKV
import com.quadabex.taowo.R
import org.jetbrains.anko.doAsync

@Suppress("DEPRECATION")
class KeyboardHeightProviderV2(
    private val activity: Activity,
    var listener: KeyboardListener
) : PopupWindow(activity) {
    /**
     * Bottom of the visible frame from the first layout pass, used as the keyboard-closed
     * baseline.
     */
    private var maxRectBottom: Int = 0
    private var resizableView: View
    private var parentView: View? = null

    /**
     * Starts at -1, so the first computed height, usually 0, is always reported.
     */
    var lastKeyboardHeight = -1

    interface KeyboardListener {
        fun onHeightChanged(height: Int)
    }

    init {
        contentView = View.inflate(activity, R.layout.popup_keyboard, null)
        resizableView = contentView.findViewById(R.id.keyResizeContainer)
        softInputMode = (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width with full height lets the popup follow the window's vertical resizing without
        // covering content.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    fun onResume() {
        parentView = activity.findViewById(android.R.id.content)
        // Posted so that it runs after the content view is attached. showAtLocation needs a window
        // token, so the popup is shown only when the token exists and the popup is not already
        // showing.
        parentView?.post {
            resizableView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            if (!isShowing && parentView?.windowToken != null) {
                showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
            }
        }
    }

    fun onPause() {
        resizableView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        resizableView.getWindowVisibleDisplayFrame(rect)
        if (maxRectBottom == 0) {
            maxRectBottom = rect.bottom
        }
        // For example, a baseline bottom of 2340 with the frame bottom at 1500 gives 840 px.
        val keyboardHeight = maxRectBottom - rect.bottom
        if (keyboardHeight != lastKeyboardHeight) {
            listener.onHeightChanged(keyboardHeight)
            // The threshold here is in raw pixels, not dp.
            if (keyboardHeight > 100) {
                doAsync {
                    MMKV.defaultMMKV().encode("keyboard_height", keyboardHeight)
                }
            }
        }
        lastKeyboardHeight = keyboardHeight
    }


}
