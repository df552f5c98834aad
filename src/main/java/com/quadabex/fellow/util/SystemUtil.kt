/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.quadabex.fellow.util

import android.content.Context

object SystemUtil {

    /**
     * Screen width in pixels.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
