// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: config and the
// catalogue, and the lists the home and search screens load (users, services, posts, square feed),
// with the search's highlights.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.WeakHashMap

internal object HomeRoutes {

    // Where each account last searched from (the lat and lng its searches send).
    private val places = WeakHashMap<Account, Pair<Double, Double>>()

    /**
     * [found] in the order the search's sort asks: "created_at" as they are (newest first),
     * "location" nearest to the caller first (those whose place is unknown or hidden last), else [recommended].
     */
    private fun <T> sorted(c: Call, found: List<T>, owner: (T) -> Account?, recommended: Comparator<T>): List<T> {
        val lat = c.query["lat"]?.toDoubleOrNull()
        val lng = c.query["lng"]?.toDoubleOrNull()
        if (lat != null && lng != null) places[c.me] = lat to lng
        return when (c.query["sort"]) {
            "created_at" -> found
            "location" -> found.sortedBy { item ->
                val here = places[c.me]
                val there = owner(item)?.takeIf { it.settings["hide_location"] != true }?.let { places[it] }
                if (here == null || there == null) Double.MAX_VALUE else PostRoutes.distanceKm(here.first, here.second, there.first, there.second)
            }
            else -> found.sortedWith(recommended)
        }
    }

    /** The catalogue with "{media}" pointing at this server's media root. */
    internal fun catalogue(): JsonObject =
        JsonParser.parseString(CATALOGUE_JSON.replace("{media}", StubServer.rootUrl + "media/")).asJsonObject

    /** The catalogue list [key] as maps. */
    @Suppress("UNCHECKED_CAST")
    internal fun catalogueItems(key: String): List<Map<String, Any?>> =
        StubServer.gson.fromJson(catalogue().get(key), List::class.java) as List<Map<String, Any?>>

    /** A search result with its highlights: each of [fields] (key to text) that holds [query], the query in <em>…</em>. */
    internal fun highlighted(item: Map<String, Any?>, query: String?, vararg fields: Pair<String, String?>): Map<String, Any?> {
        val mark = Regex(Regex.escape(query.orEmpty()), RegexOption.IGNORE_CASE)
        val found = fields.filter { !query.isNullOrEmpty() && it.second.orEmpty().contains(mark) }
            .associate { (key, text) -> key to mapOf("html" to text!!.replace(mark) { "<em>${it.value}</em>" }) }
        return if (found.isEmpty()) item else LinkedHashMap(item).apply { put("highlights", found) }
    }

    internal fun catalogueList(key: String): Map<String, Any?> {
        val items = catalogue().getAsJsonArray(key).toList()
        return StubServer.pageOf(items, 0) { it }
    }

    fun register(s: StubServer) {
        // Read before login too (SMSLoginActivity refreshes the config).
        s.route("GET", "other/other/config/", auth = false) { catalogue().get("config") }
        s.route("GET", "channels/", auth = false) { catalogueList("channels") }
        s.route("GET", "other/other/banners/", auth = false) { mapOf("list" to catalogue().get("banners")) }

        s.route("GET", "payment/products/") { c ->
            catalogueList(if (c.query["recharge_type"] == "1") "diamond_products" else "coin_products")
        }
        s.route("GET", "payment/android_vip_products/") { catalogueList("vip_products") }

        // Registered users other than the caller, narrowed by query and gender; recommended (the
        // default, "consume") are those who spent most.
        s.route("GET", "search/users/") { c ->
            val query = c.query["query"].orEmpty().trim()
            val gender = c.query["gender"].orEmpty()
            val found = Store.accounts.values.reversed().filter {
                it !== c.me && it.gender != null &&
                    (query.isEmpty() || it.nickname.contains(query) || it.uid.toString() == query) &&
                    (gender.isEmpty() || it.gender == gender)
            }
            StubServer.pageOf(sorted(c, found, { it }, compareByDescending { Ledger.amount(it, "wealth") }), c.page()) {
                highlighted(it.view(false), query, "nickname" to it.nickname)
            }
        }

        // Services and posts are kept newest first. The query names a service or, from a channel
        // tile, its channel; gender is the seller's. Recommended are those ordered most, then best rated.
        s.route("GET", "search/services/") { c ->
            val query = c.query["query"].orEmpty().trim()
            val gender = c.query["gender"].orEmpty()
            val found = Store.services.filter {
                val channel = (it["channel"] as? JsonObject)?.get("name")?.asString.orEmpty()
                (query.isEmpty() || (it["name"] as? String).orEmpty().contains(query) || channel == query) &&
                    (gender.isEmpty() || Store.accounts[ServiceRoutes.sellerId(it)]?.gender == gender)
            }.filter { it["id"] != c.query["service_id"] } // a service page asks for the others
            val recommended = compareByDescending<Map<String, Any?>> { it["order_number"] as? Int ?: 0 }
                .thenByDescending { (it["star"] as? Number)?.toFloat() ?: 0f }
            StubServer.pageOf(sorted(c, found, { Store.accounts[ServiceRoutes.sellerId(it)] }, recommended), c.page()) {
                // the seller as now (live or not)
                val seller = Store.accounts[ServiceRoutes.sellerId(it)]?.view(false) ?: it["user"] as? Map<*, *>
                highlighted(LinkedHashMap(it).apply { put("user", seller) }, query, "name" to it["name"] as? String,
                    "description" to it["description"] as? String, "user_name" to seller?.get("nickname") as? String)
            }
        }
        s.route("GET", "feed/post/") { c -> StubServer.pageOf(Store.posts.filter { PostRoutes.visible(it, c.me) }, c.page()) { PostRoutes.view(it, c.me) } }

        // Posts whose text holds the query, narrowed by the author's gender; "created_at" keeps
        // them newest first, the default (推荐) puts the most liked first.
        s.route("GET", "search/feeds/") { c ->
            val query = c.query["query"].orEmpty().trim()
            val gender = c.query["gender"].orEmpty()
            val found = Store.posts.filter { PostRoutes.visible(it, c.me) }.map { PostRoutes.view(it, c.me) }.filter {
                val author = (it["user"] as? Map<*, *>)?.get("id") as? String
                (query.isEmpty() || (it["content"] as? String).orEmpty().contains(query)) &&
                    (gender.isEmpty() || author != null && Store.accounts[author]?.gender == gender)
            }
            val sorted = if (c.query["sort"] == "created_at") found else found.sortedByDescending { (it["like_count"] as? Number)?.toInt() ?: 0 }
            StubServer.pageOf(sorted, c.page()) { highlighted(it, query, "content" to it["content"] as? String) }
        }
    }
}
