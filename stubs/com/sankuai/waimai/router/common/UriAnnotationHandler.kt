// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.common

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import java.util.Locale

/**
 * Routes by scheme://host/path. Scheme and host compare without case; paths compare with a
 * leading "/" and without a trailing one, so "taowo://wallet" and "taowo://wallet/" both match
 * path "/", and "taowo://wallet/pay" matches "/pay/".
 */
class UriAnnotationHandler(private val defaultScheme: String?, private val defaultHost: String?) : UriHandler() {
    private val handlers = HashMap<String, UriHandler>()

    // Every request here comes from inside the app, so exported is not checked.
    @Suppress("UNUSED_PARAMETER")
    fun register(scheme: String?, host: String?, path: String?, handler: UriHandler, exported: Boolean) {
        val s = if (scheme.isNullOrEmpty()) defaultScheme else scheme
        val h = if (host.isNullOrEmpty()) defaultHost else host
        handlers[key(s, h, path)] = handler
    }

    private fun find(request: UriRequest): UriHandler? {
        val uri = request.uri
        return handlers[key(uri.scheme, uri.host, uri.path)]
    }

    override fun shouldHandle(request: UriRequest): Boolean = find(request) != null

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val handler = find(request)
        if (handler == null) {
            callback.onNext()
        } else {
            handler.handle(request, callback)
        }
    }

    private fun key(scheme: String?, host: String?, path: String?): String {
        var p = path ?: ""
        if (!p.startsWith("/")) p = "/$p"
        if (p.length > 1 && p.endsWith("/")) p = p.dropLast(1)
        return "${scheme.orEmpty().lowercase(Locale.ROOT)}://${host.orEmpty().lowercase(Locale.ROOT)}$p"
    }
}
