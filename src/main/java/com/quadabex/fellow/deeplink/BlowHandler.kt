/*
 * Reads the url query parameter of the deeplink and URL-decodes it. A non-empty result goes to
 * BlowManager together with the request's context. The router always gets success, even when the
 * url is missing or empty and nothing is downloaded.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.manager.BlowManager
import com.quadabex.fellow.util.StringUtils

// 全屏动效：taowo://blow/?url=...，下载后盖在当前页面上播放
class BlowHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val url = request.uri.getQueryParameter("url") ?: ""; val _url = StringUtils.toURLDecoded(url)
        if (_url.isNotEmpty()) {
            BlowManager.download(_url, request.context)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
