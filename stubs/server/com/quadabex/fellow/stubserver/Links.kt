// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the fallback the
// server offers for a deeplink this app version can't route itself (deeplink/DefaultHandler.kt).
package com.quadabex.fellow.stubserver

object Links {
    private val fallbacks = HashMap<String, String>()

    /** Makes the server answer [deeplink] for [link]; a link without one gets a null deeplink. */
    fun setFallback(link: String, deeplink: String) {
        synchronized(Store) { fallbacks[link] = deeplink }
    }

    internal fun register(s: StubServer) {
        s.route("POST", "other/other/fallback_link/", auth = false) { c ->
            mapOf("deeplink" to fallbacks[c.str("link")])
        }
    }
}
