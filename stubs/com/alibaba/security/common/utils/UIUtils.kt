// Stand-in for Aliyun RealIdentity (com.alibaba.security), not served: only the members this app calls.
package com.alibaba.security.common.utils

import android.content.Context

object UIUtils {
    /**
     * The platform's status_bar_height dimension in pixels, 0 when the platform has none.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
