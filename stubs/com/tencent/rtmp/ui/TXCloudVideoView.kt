// Stand-in for the LiteAV player SDK (com.tencent.rtmp), not served: only the members this app calls.
package com.tencent.rtmp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The surface the player renders into; nothing is decoded here, so it stays empty.
 */
class TXCloudVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    fun onDestroy() {
        removeAllViews()
    }
}
