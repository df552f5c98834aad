// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the fallback the
// server offers for a deeplink this app version can't route itself (deeplink/DefaultHandler.kt),
// and the web pages (web/...) such fallbacks and invite links open.
package com.quadabex.fellow.stubserver

object Links {
    private val fallbacks = HashMap<String, String>()

    /** Makes the server answer [deeplink] for [link]; other links get their web page. */
    fun setFallback(link: String, deeplink: String) {
        synchronized(Store) { fallbacks[link] = deeplink }
    }

    /** The page served at [path] (web/...): where to open it, in the app's newest version. */
    internal fun page(path: String): ByteArray =
        ("<html><head><meta charset=\"utf-8\"><title>猎心</title></head><body>" +
            "<p>请在最新版本的猎心 App 中打开：$path</p></body></html>").toByteArray(Charsets.UTF_8)

    internal fun register(s: StubServer) {
        // A link with no fallback of its own opens the web page of its host and path (query kept).
        s.route("POST", "other/other/fallback_link/", auth = false) { c ->
            val link = c.str("link").orEmpty()
            val page = link.substringAfter("://", "").takeIf { it.isNotEmpty() }?.let { StubServer.rootUrl + "web/" + it }
            mapOf("deeplink" to (fallbacks[link] ?: page))
        }
    }
}
