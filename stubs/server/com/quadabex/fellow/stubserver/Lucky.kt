// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the lucky wheel
// (its gifts, draws paid in diamonds whose gifts go into the drawer's package, the notices of what
// was drawn and its rules), composing gifts of the package into others, and the lucky boxes' page.
// Weights, prices and recipes come from Catalogue.kt.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonObject

internal object Lucky {

    private const val NOTICES = 20

    // What was drawn, newest first.
    private val notices = ArrayList<String>()

    fun clear() = notices.clear()

    private fun wheel(): JsonObject = HomeRoutes.catalogue().getAsJsonObject("lucky_wheel")

    /** The wheel's gifts in their order on the wheel, with their weights. */
    private fun wheelGifts(): List<Pair<Map<String, Any?>, Int>> =
        wheel().getAsJsonObject("weights").entrySet().map { (id, weight) -> Ledger.gift(id) to weight.asInt }

    /** One gift of the wheel, each as likely as its weight. */
    private fun drawOne(gifts: List<Pair<Map<String, Any?>, Int>>): Map<String, Any?> {
        var n = StubServer.random.nextInt(gifts.sumOf { it.second })
        for ((gift, weight) in gifts) {
            if (n < weight) return gift
            n -= weight
        }
        return gifts.last().first
    }

    /** The recipe that makes [id] into another gift: the gift it makes and how many it takes. */
    private fun recipe(id: String): Pair<Map<String, Any?>, Int>? =
        HomeRoutes.catalogue().getAsJsonObject("gift_compose").getAsJsonObject(id)?.let {
            Ledger.gift(it.get("to").asString) to it.get("count").asInt
        }

    /** The gifts of [me]'s package, each with the gift it composes into (compose_count its need). */
    fun composable(me: Account): List<Map<String, Any?>> =
        GiftBox.of(me).gifts.filter { it.value > 0 }.map { (id, count) ->
            LinkedHashMap(RoomGiftRoutes.catalogueGift(id)).apply {
                put("count", count)
                put("compose", recipe(id)?.let { (to, need) -> LinkedHashMap(to).apply { put("compose_count", need) } })
            }
        }

    fun register(s: StubServer) {
        s.route("GET", "gift/luck/") {
            linkedMapOf("list" to wheelGifts().map { it.first }, "config" to wheel().get("config"))
        }
        s.route("GET", "gift/luck/broadcast/") { StubServer.pageOf(notices, 0) { it } }
        s.route("GET", "gift/luck/rule/") { mapOf("content" to wheel().get("rule").asString) }

        // A draw of the button [id]: its price in diamonds, its gifts into the package.
        s.route("POST", "gift/luck/start/") { c ->
            val me = c.me
            val times = wheel().getAsJsonObject("draws").get(c.str("id") ?: "")?.asInt
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val cost = wheel().get("cost").asInt * times
            // The wheel answers a short balance as NEEDS_CHARGE (6000), on which its dialog opens recharge.
            if (Ledger.amount(me, Ledger.DIAMOND) < cost) throw ApiError(400, Ledger.CODE_NEEDS_CHARGE, "余额不足，请先充值")
            Ledger.change(me, Ledger.DIAMOND, -cost, "幸运转盘x$times")
            val gifts = wheelGifts()
            val drawn = LinkedHashMap<String, Pair<Map<String, Any?>, Int>>()
            repeat(times) {
                val gift = drawOne(gifts)
                val id = gift["id"] as String
                drawn[id] = gift to (drawn[id]?.second ?: 0) + 1
            }
            for ((gift, count) in drawn.values) {
                GiftBox.add(me, gift, count)
                notices.add(0, "恭喜${me.nickname}抽中${gift["name"]}x$count")
            }
            while (notices.size > NOTICES) notices.removeAt(notices.size - 1)
            linkedMapOf(
                "total_diamond" to drawn.values.sumOf { (gift, count) -> (gift["gold"] as Number).toInt() * count },
                "list" to drawn.values.map { (gift, count) -> LinkedHashMap(gift).apply { put("count", count) } },
                "diamond" to Ledger.amount(me, Ledger.DIAMOND),
                "count" to null,
            )
        }

        // Makes [count] of the gift's recipe from the package's gifts.
        s.route("GET", "gift/{gift_id}/compose/") { c ->
            val me = c.me
            val id = c.vars.getValue("gift_id")
            val (to, need) = recipe(id) ?: throw ApiError(400, CODE_BAD_PARAMS, "当前礼物暂无法合成")
            val count = c.query["count"]?.toIntOrNull() ?: 0
            if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            GiftBox.take(me, Ledger.gift(id), count * need)
            GiftBox.add(me, to, count)
            StubServer.pageOf(composable(me), 0) { it }
        }

        s.route("GET", "gift/pandora_config/") {
            val config = HomeRoutes.catalogue().getAsJsonObject("pandora_config")
            for (box in config.getAsJsonArray("boxes")) {
                val gifts = box.asJsonObject.getAsJsonArray("gifts").map { StubServer.gson.toJsonTree(Ledger.gift(it.asString)) }
                box.asJsonObject.add("gifts", StubServer.gson.toJsonTree(gifts))
            }
            config
        }
    }
}
