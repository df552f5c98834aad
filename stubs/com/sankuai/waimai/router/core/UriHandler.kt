// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

abstract class UriHandler {
    protected abstract fun shouldHandle(request: UriRequest): Boolean

    protected abstract fun handleInternal(request: UriRequest, callback: UriCallback)

    /** Handles the request when this handler wants it, otherwise hands it on. */
    open fun handle(request: UriRequest, callback: UriCallback) {
        if (shouldHandle(request)) {
            handleInternal(request, callback)
        } else {
            callback.onNext()
        }
    }
}
