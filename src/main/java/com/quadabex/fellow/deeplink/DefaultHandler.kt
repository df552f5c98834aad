/*
 * Catches any URI it is given and reports success at once. It then sends the full link to the
 * server for a fallback deeplink and, if one comes back, starts routing that link instead.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers

class DefaultHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Completion is reported before the lookup runs, so the router treats the URI as handled
        // even when the lookup fails or returns no deeplink.
        callback.onComplete(UriResult.CODE_OK)

        ApiService.api.deeplinkFallback(mapOf("link" to request.uri.toString()))
            .compose(RxSchedulers.ioMapMain())
            .showHUD(request.context)
            .toastError()
            .subscribe({
                it.deeplink?.let {
                    Router.startUri(request.context, it)
                }
            }, {})
    }
}
