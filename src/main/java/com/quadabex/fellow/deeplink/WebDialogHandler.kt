/*
 * Shows the URL-decoded "link" query parameter in a WebDialog. getLink is shared by both
 * overrides, so a request without "link" is declined in shouldHandle, and handleInternal only ever
 * runs with a link present.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.WebDialog
import com.quadabex.fellow.util.StringUtils

class WebDialogHandler : UriHandler() {
    private fun getLink(request: UriRequest): String? {
        val uri = request.uri
        var link = uri.getQueryParameter("link")
        link = link?.let { StringUtils.toURLDecoded(it) }
        return link
    }

    override fun shouldHandle(request: UriRequest): Boolean {
        return getLink(request) != null
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The link is decoded again here; because the same request is read both times, the result
        // matches the value already checked in shouldHandle.
        val link = getLink(request)
        WebDialog(link).show(request.context)
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
