// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.regex

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.handleInChain
import java.util.regex.Pattern

/**
 * Routes by matching the whole uri string against each registered regex. Matching handlers are
 * tried from the highest priority down, equal priorities in the order registered.
 */
class RegexAnnotationHandler : UriHandler() {
    private class Entry(val pattern: Pattern, val handler: UriHandler, val priority: Int)

    private val entries = mutableListOf<Entry>()

    // Every request here comes from inside the app, so exported is not checked.
    @Suppress("UNUSED_PARAMETER")
    fun register(regex: String, handler: UriHandler, exported: Boolean, priority: Int) {
        val index = entries.indexOfFirst { it.priority < priority }
        entries.add(if (index < 0) entries.size else index, Entry(Pattern.compile(regex), handler, priority))
    }

    private fun matches(request: UriRequest): List<UriHandler> {
        val uri = request.uri.toString()
        return entries.filter { it.pattern.matcher(uri).matches() }.map { it.handler }
    }

    override fun shouldHandle(request: UriRequest): Boolean = matches(request).isNotEmpty()

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        handleInChain(matches(request), request, callback)
    }
}
