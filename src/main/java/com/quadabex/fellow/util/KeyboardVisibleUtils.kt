package com.quadabex.fellow.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells listeners when the soft keyboard of an activity shows or hides, judged from how much of
 * the content view the window still shows.
 */
object KeyboardVisibleUtils {

    fun interface SoftKeyboardToggleListener {
        fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    /**
     * The keyboard counts as shown when it covers more than this share of the root view.
     */
    private const val KEYBOARD_MIN_RATIO = 0.15f

    private class Watcher(
        val root: View,
        val listener: SoftKeyboardToggleListener
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        private var lastVisible: Boolean? = null

        override fun onGlobalLayout() {
            val rect = Rect()
            root.getWindowVisibleDisplayFrame(rect)
            val rootHeight = root.rootView.height
            if (rootHeight <= 0) return
            val covered = rootHeight - rect.bottom
            val visible = covered > rootHeight * KEYBOARD_MIN_RATIO
            // Only changes are reported; the first layout reports the current state.
            if (visible != lastVisible) {
                lastVisible = visible
                listener.onToggleSoftKeyboard(visible)
            }
        }
    }

    private val watchers = HashMap<SoftKeyboardToggleListener, Watcher>()

    fun addKeyboardToggleListener(activity: Activity, listener: SoftKeyboardToggleListener) {
        // Adding the same listener again replaces its former registration.
        removeKeyboardToggleListener(listener)
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val watcher = Watcher(root, listener)
        watchers[listener] = watcher
        root.viewTreeObserver.addOnGlobalLayoutListener(watcher)
    }

    fun removeKeyboardToggleListener(listener: SoftKeyboardToggleListener) {
        watchers.remove(listener)?.let {
            it.root.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
    }
}
