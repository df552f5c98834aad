// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: creating, editing,
// deleting and reading a service (its channel, uploaded pictures and recordings, share card and QR code), so
// the order and service screens have something to order and sort.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonObject

internal object ServiceRoutes {

    private var nextId = 1

    fun register(s: StubServer) {
        // Created services are approved at once and go first, as Store keeps them newest first.
        s.route("POST", "service/") { c ->
            val service = fields(c, "s" + (nextId++), c.str("channel_id")?.let { channel(it) })
            service["order_number"] = 0
            service["star"] = 0f
            service["comment_count"] = 0
            Store.services.add(0, service)
            service
        }
        // The owner's changes replace the service where it stands; orders keep the service as it was
        // ordered. The channel can't change.
        s.route("PUT", "service/{id}/") { c ->
            val old = service(c.vars["id"])
            if (sellerId(old) != c.me.id) throw forbidden()
            val service = fields(c, old["id"] as String, old["channel"])
            for (key in listOf("order_number", "star", "comment_count")) service[key] = old[key]
            Store.services[Store.services.indexOf(old)] = service
            service
        }
        s.route("GET", "service/{id}/") { c -> service(c.vars["id"]) }
        // The owner deletes it; orders keep the service as it was ordered.
        s.route("DELETE", "service/{id}/") { c ->
            val service = service(c.vars["id"])
            if (sellerId(service) != c.me.id) throw forbidden()
            Store.services.remove(service)
            service
        }
        // The code of the service's link, which the app's router opens.
        s.route("GET", "service/{id}/qrcode/") { c ->
            val id = service(c.vars["id"])["id"]
            mapOf("image" to UserRoutes.qrImage("qr/service-$id.png", "taowo://service/$id/"))
        }
    }

    /** The service of [id] as stored (the newest edit). */
    @Suppress("UNCHECKED_CAST")
    fun service(id: String?): MutableMap<String, Any?> =
        Store.services.firstOrNull { it["id"] == id } as? MutableMap<String, Any?> ?: throw notFound()

    fun sellerId(service: Map<String, Any?>): Any? = (service["user"] as? Map<*, *>)?.get("id")

    fun channelId(service: Map<String, Any?>): String? = (service["channel"] as? JsonObject)?.get("id")?.asString

    /** The app's Service JSON of [id] from what the create or edit form sent. */
    private fun fields(c: Call, id: String, channel: Any?): MutableMap<String, Any?> {
        val name = c.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入服务名称")
        val price = c.str("price")?.toIntOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入价格")
        if (price < 0) throw ApiError(400, CODE_BAD_PARAMS, "请输入价格")
        val attachment = Uploads.attachments(c.body.get("attachment"))
        val description = c.str("description")
        val thumb = attachment.firstOrNull { it["media_type"] == 1 }?.get("url") ?: c.me.avatar.orEmpty()
        return linkedMapOf(
            "id" to id,
            "user" to c.me.view(false),
            "attachment" to attachment,
            "channel" to channel,
            "name" to name,
            "description" to description,
            "price" to price,
            "take_status" to (c.str("take_status")?.toIntOrNull() ?: 0),
            "review_status" to 1,
            "review_info" to null,
            "share" to linkedMapOf("title" to "${c.me.nickname}的服务：$name", "desc" to description.orEmpty(),
                "link" to StubServer.rootUrl + "web/service/$id/", "thumb" to thumb),
        )
    }

    /** The catalogue channel of [id]. */
    private fun channel(id: String): Any =
        HomeRoutes.catalogue().getAsJsonArray("channels").firstOrNull { it.asJsonObject.get("id").asString == id }
            ?: throw ApiError(400, CODE_BAD_PARAMS, "请选择服务类型")
}
