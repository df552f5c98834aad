/*
 * Accepts every request and opens the visit-history screen on a fixed "visited_by" tab, ignoring
 * any path or query in the URI.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.me.VisitHistoryActivity

class VisitHistoryHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean {
        return true
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val tab: String = "visited_by"
        VisitHistoryActivity.start(request.context, tab)
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
