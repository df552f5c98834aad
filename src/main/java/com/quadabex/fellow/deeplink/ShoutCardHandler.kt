/*
 * Fetches a shout card by an id taken from the URI path and opens WealthShoutCardActivity with it.
 * showHUD and toastError are applied to the stream before subscribe, and the error branch here
 * only prints the stack trace.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.wealth.WealthShoutCardActivity

class ShoutCardHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Takes the first non-empty path segment, not the last: a path of /abc/123 gives abc.
        // Because let also runs on null, a missing path or segment still sends a request with an
        // empty id.
        request.uri.path?.split("/")?.find{ it.isNotEmpty() }.let {
            ApiService.api.shoutCardDetail(it ?: "")
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(request.context)
                    .toastError()
                .subscribe(
                    { card ->
                        WealthShoutCardActivity.start(request.context, card)
                    },
                    { error ->
                        error.printStackTrace()
                    }
                )
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

    override fun shouldHandle(request: UriRequest): Boolean = true
}
