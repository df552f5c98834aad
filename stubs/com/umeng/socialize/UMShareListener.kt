// Stand-in for Umeng U-Share 7.x (com.umeng.socialize), not served: only the members this app calls.
package com.umeng.socialize

import com.umeng.socialize.bean.SHARE_MEDIA

interface UMShareListener {
    fun onStart(platform: SHARE_MEDIA?)

    fun onResult(platform: SHARE_MEDIA?)

    fun onError(platform: SHARE_MEDIA, t: Throwable)

    fun onCancel(platform: SHARE_MEDIA?)
}
