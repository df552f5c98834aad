/*
 * Supplies the screen width from SystemUtil for the captured context, queried on each invoke.
 */
package com.quadabex.fellow.ui.msg

import android.content.Context
import com.quadabex.fellow.util.SystemUtil

internal 
class ScreenWidth(private val context: Context): () -> Int {
    override fun invoke() = SystemUtil.getScreenWidth(context)
}
