/*
 * Opens SnatchOrderActivity for a routed deep link, passing the URI's last path segment as its
 * argument, then reports success to the router.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.quickorder.SnatchOrderActivity

class QuickOrderHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Without a last path segment, no screen opens, yet success is still reported below.
        request.uri.lastPathSegment?.let { SnatchOrderActivity.start(request.context, it) }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

    override fun shouldHandle(request: UriRequest): Boolean = true
}
