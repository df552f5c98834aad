// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: creating a service,
// so the order and service screens have something to order and sort.
package com.quadabex.fellow.stubserver

internal object ServiceRoutes {

    private const val CODE_BAD_PARAMS = 400
    private var nextId = 1

    fun register(s: StubServer) {
        // Created services are approved at once and go first, as Store keeps them newest first.
        s.route("POST", "service/") { c ->
            val name = c.str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入服务名称")
            val price = c.str("price")?.toIntOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入价格")
            if (price < 0) throw ApiError(400, CODE_BAD_PARAMS, "请输入价格")
            val service = linkedMapOf<String, Any?>(
                "id" to "s" + (nextId++),
                "user" to c.me.view(false),
                "attachment" to emptyList<Any>(),
                "channel" to null,
                "name" to name,
                "star" to 0f,
                "description" to c.str("description"),
                "price" to price,
                "order_number" to 0,
                "take_status" to 0,
                "review_status" to 1,
                "review_info" to null,
                "comment_count" to 0,
            )
            Store.services.add(0, service)
            service
        }
    }
}
