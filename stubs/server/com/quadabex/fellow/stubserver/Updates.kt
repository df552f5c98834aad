// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: what it serves under
// other/update/ — the app release offered to the update check (util/XUpdateInit.kt) and the content
// rules a user agrees to before posting (ContentRulesAlertDialog). The apk a release names is kept
// as a small placeholder file (an empty zip) and served under media/, for the app's download.
package com.quadabex.fellow.stubserver

object Updates {
    // The release offered; the catalogue's until a newer one is published.
    private var release: Map<String, Any?>? = null

    /** Offers release [version] (the version code), named [title], to the update check. */
    fun publish(version: Int, title: String, description: String) {
        synchronized(Store) {
            release = linkedMapOf("version" to version, "title" to title, "description" to description,
                "url" to StubServer.rootUrl + "media/apk/taowo-$title.apk")
        }
    }

    fun clear() {
        release = null
    }

    /** The alert of the rules that the user JSON carries while [account] has not read them. */
    internal fun rulesAlert(account: Account): Any? = if (account.rulesRead) null else HomeRoutes.catalogue().get("rules_alert")

    internal fun register(s: StubServer) {
        // XUpdate asks without the app's headers, and parses the answer as the API's ResBody.
        s.route("GET", "other/update/", auth = false) {
            val answer = release ?: StubServer.gson.fromJson(HomeRoutes.catalogue().get("release"), Map::class.java)
            val apk = (answer["url"] as String).substringAfter(StubServer.rootUrl + "media/")
            Store.media.getOrPut(apk) { "application/vnd.android.package-archive" to byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18) }
            answer
        }

        s.route("GET", "other/update/rules/") { HomeRoutes.catalogue().get("rules") }
        // Answers the caller's user, now without rules.
        s.route("POST", "other/update/read_rules/") { c ->
            c.me.rulesRead = true
            c.me.view(true)
        }
    }
}
