/*
 * Opens the feedback screen for every request without reading the URI, then reports success.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.setting.FeedbackActivity

class FeedbackHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        FeedbackActivity.start(request.context)
        // Success is reported only after the screen has been started.
        callback.onComplete(UriResult.CODE_OK)
    }

}
