/*
 * Opens NotifyActivity at a numeric position chosen from the type query parameter, then reports
 * 200.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.ui.notification.NotifyActivity

class NotifyHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val uri = request.uri
        // fans maps to 0, comment to 1 and like to 2. Any other or missing type opens nothing, yet
        // the request still completes with 200.
        when (uri.getQueryParameter("type")) {
            "fans" -> {
                NotifyActivity.start(request.getContext(), 0)
            }
            "like" -> {
                NotifyActivity.start(request.getContext(), 2)
            }
            "comment" -> {
                NotifyActivity.start(request.getContext(), 1)
            }
        }
        callback.onComplete(200)
    }
}
