// Stand-in for SVGAPlayer-Android 2.x (com.opensource.svgaplayer), not served: only the members this app calls.
package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Keeps the animating state; frames are not rendered here. Stopping a running animation reports
 * onFinished to [callback].
 */
class SVGAImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    var callback: SVGACallback? = null

    var isAnimating = false
        private set

    fun startAnimation() {
        isAnimating = true
    }

    fun stopAnimation() {
        if (!isAnimating) {
            return
        }
        // Cleared first, so a callback that stops again does not report twice.
        isAnimating = false
        callback?.onFinished()
    }

    /** Drops the drawable. */
    fun clear() {
        setImageDrawable(null)
    }
}
