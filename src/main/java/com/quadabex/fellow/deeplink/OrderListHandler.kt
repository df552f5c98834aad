/*
 * Starts MyOrdersActivity with an explicit Intent built on the request's context. It reports 200
 * without reading any part of the URI.
 */
package com.quadabex.fellow.deeplink

import android.content.Intent
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.ui.order.MyOrdersActivity

class OrderListHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        request.getContext().startActivity(Intent(request.getContext(), MyOrdersActivity::class.java))
        callback.onComplete(200)
    }
}
