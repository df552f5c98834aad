/*
 * Runs the app's update check when this deeplink is opened. It reports success to the router at
 * once and does not wait for the check's outcome.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.util.XUpdateInit

// 检查更新
class AppUpdateHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        XUpdateInit.checkUpdate(request.context)
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
