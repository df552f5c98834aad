/*
 * Accepts every request and passes the whole URI string unchanged, scheme and query included, to
 * X5WebActivity, which loads it as the page address.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.X5WebActivity

/**
 * 内部WebView
 */
class WebViewHttpHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean {
        return true
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val link = request.uri.toString()
        X5WebActivity.jump(request.context, link)
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
