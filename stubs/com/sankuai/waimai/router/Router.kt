// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router

import android.content.Context
import com.sankuai.waimai.router.core.RootUriHandler
import com.sankuai.waimai.router.core.UriRequest

object Router {
    private var rootHandler: RootUriHandler? = null

    @JvmStatic
    fun init(rootHandler: RootUriHandler) {
        this.rootHandler = rootHandler
    }

    @JvmStatic
    fun startUri(request: UriRequest) {
        val root = rootHandler ?: throw IllegalStateException("Router.init has not been called")
        root.startUri(request)
    }

    // Callers pass a Fragment's context and nullable links as they are. Without a context there
    // is nothing to start from, so nothing happens; a null link routes as an empty uri.
    @JvmStatic
    fun startUri(context: Context?, uri: String?) {
        if (context == null) return
        startUri(UriRequest(context, uri ?: ""))
    }
}
