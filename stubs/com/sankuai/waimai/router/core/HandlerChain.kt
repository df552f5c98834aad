// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

/**
 * Offers the request to each handler in turn: the first that completes ends the chain, and when
 * every handler passes, the request goes on through callback.onNext().
 */
internal fun handleInChain(handlers: List<UriHandler>, request: UriRequest, callback: UriCallback) {
    next(handlers.iterator(), request, callback)
}

private fun next(iterator: Iterator<UriHandler>, request: UriRequest, callback: UriCallback) {
    if (!iterator.hasNext()) {
        callback.onNext()
        return
    }
    iterator.next().handle(request, object : UriCallback {
        override fun onNext() = next(iterator, request, callback)

        override fun onComplete(resultCode: Int) = callback.onComplete(resultCode)
    })
}
