/*
 * Copies the URL-decoded text query parameter of the deeplink to the clipboard, using the
 * request's context. When the text is missing or decodes to empty, nothing is copied. The router
 * gets success either way.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ext.copyToClipboard
import com.quadabex.fellow.util.StringUtils

// 复制文本：taowo://copy_text/?text=...
class CopyTextHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val text = request.uri.getQueryParameter("text") ?: ""; val _text = StringUtils.toURLDecoded(text)
        if (_text.isNotEmpty()) {
            request.context.copyToClipboard(_text)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
