// Stand-in for Umeng U-Share 7.x (com.umeng.socialize), not served: only the members this app calls.
package com.umeng.socialize

import android.app.Activity
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/**
 * The share platforms cannot be reached here: share() reports onError to the callback.
 */
class ShareAction(activity: Activity) {
    private var platform: SHARE_MEDIA? = null
    private var callback: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA): ShareAction {
        this.platform = platform
        return this
    }

    fun setCallback(listener: UMShareListener?): ShareAction {
        callback = listener
        return this
    }

    fun withMedia(web: UMWeb): ShareAction = this

    fun withText(text: String?): ShareAction = this

    fun share() {
        val media = platform ?: return
        callback?.onError(media, UnsupportedOperationException("share to  is not available here"))
    }
}
