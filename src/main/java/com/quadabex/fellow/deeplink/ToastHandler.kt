/*
 * Shows a toast whose text comes from the text query parameter, styled as an error when error=1
 * and as info otherwise.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.util.StringUtils
import com.quadabex.fellow.util.ToastUtil

class ToastHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val uri = request.uri
        // Both parameters default to empty, so a URI with no text shows an empty info toast. Any
        // error value other than exactly 1, such as true, also gives info.
        val error = uri.getQueryParameter("error") ?: ""; val _error = StringUtils.toURLDecoded(error)
        val text = uri.getQueryParameter("text") ?: ""   ; val _text  = StringUtils.toURLDecoded(text)

        if (_error == "1") {
            ToastUtil.showError(_text)
        } else {
            ToastUtil.showInfo(_text)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

    override fun shouldHandle(request: UriRequest): Boolean  = true
}
