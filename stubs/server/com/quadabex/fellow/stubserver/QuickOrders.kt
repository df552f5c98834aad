// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: quick orders. A
// buyer asks for a service of one channel; providers with a service of that channel see the request
// and snatch it with a few words or a recording; the buyer picks one of them to order from, or
// cancels, a few times a day at most.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.WeakHashMap

/** One provider's answer to a quick order, through [service]. */
internal class StoredSnatch(val id: String, val provider: Account, val service: Map<String, Any?>, val text: String?, val attachment: Map<String, Any?>?) {
    val createdAt = System.currentTimeMillis() / 1000.0
}

/** One quick order of [buyer]: "pairing" until it is "ordered" or "cancelled". */
internal class StoredQuickOrder(val id: String, val buyer: Account, val channel: JsonObject, val key: String, val remark: String, val isOther: Boolean) {
    var status = "pairing"
    val createdAt = System.currentTimeMillis() / 1000.0
    val snatches = ArrayList<StoredSnatch>()
}

internal object QuickOrders {

    // ChooseChannelActivity opens the form on 9001, "no quick order"; SnatchOrderActivity offers to
    // create a service on 7001, "no service".
    private const val CODE_NO_QUICK_ORDER = 9001
    private const val CODE_NO_SERVICE = 7001
    private const val MAX_CANCELS = 3
    // Seconds to wait for providers, and to choose one of them from the first snatch.
    private const val PAIR_SECS = 180
    private const val CHOOSE_SECS = 300

    // Kept by account, so they go when StubServer.stop clears the accounts.
    private val quickOrders = WeakHashMap<Account, ArrayList<StoredQuickOrder>>()
    // Today's cancels of each buyer: the day and the count.
    private val cancels = WeakHashMap<Account, Pair<Long, Int>>()
    private var nextId = 1

    private fun all(): List<StoredQuickOrder> = Store.accounts.values.flatMap { quickOrders[it] ?: emptyList<StoredQuickOrder>() }

    private fun active(buyer: Account): StoredQuickOrder? = quickOrders[buyer]?.lastOrNull { it.status == "pairing" }

    private fun cancelsToday(buyer: Account): Int = cancels[buyer]?.takeIf { it.first == today() }?.second ?: 0

    private fun today() = System.currentTimeMillis() / 86_400_000

    /** The buyer ordered from a snatch of quick order [id], which ends it. */
    fun ordered(id: String, buyer: Account) {
        quickOrders[buyer]?.firstOrNull { it.id == id && it.status == "pairing" }?.status = "ordered"
    }

    fun register(s: StubServer) {
        // Registered before UserRoutes, whose user/{id}/ would take this path.
        s.route("GET", "user/quick_order_v2/") { c ->
            view(active(c.me) ?: throw ApiError(400, CODE_NO_QUICK_ORDER, "你还没有进行中的极速订单"))
        }

        s.route("POST", "quick_order/") { c ->
            if (active(c.me) != null) throw ApiError(400, CODE_BAD_PARAMS, "你已有进行中的极速订单")
            if (cancelsToday(c.me) >= MAX_CANCELS) throw ApiError(400, CODE_BAD_PARAMS, "今天取消次数已用完，暂时无法使用极速下单")
            val key = c.str("key")?.trim().orEmpty()
            val remark = c.str("remark")?.trim().orEmpty()
            if (key.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入你需要的服务关键词")
            if (remark.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "写下你的要求吧…")
            val isOther = c.str("is_other") == "true"
            // A channel's own quick order names it; any other goes to the "other" channel.
            val channel = HomeRoutes.catalogue().getAsJsonArray("channels").map { it.asJsonObject }.firstOrNull {
                if (isOther) it.get("category").asInt == 10 else it.get("name").asString == key
            } ?: throw ApiError(400, CODE_BAD_PARAMS, "请选择服务品类")
            val order = StoredQuickOrder("q" + (nextId++), c.me, channel, key, remark, isOther)
            quickOrders.getOrPut(c.me) { ArrayList() }.add(order)
            view(order)
        }

        // The snatches of the caller's quick order, first come first.
        s.route("GET", "quick_order/{id}/quick_order_pair/") { c ->
            val order = own(c)
            StubServer.pageOf(order.snatches, 0) { snatch ->
                linkedMapOf("id" to snatch.id, "service" to snatch.service, "user" to snatch.provider.view(false),
                    "text" to snatch.text, "attachment" to snatch.attachment, "status" to status(order))
            }
        }

        s.route("GET", "user/{id}/quick_order_count_info/") { c ->
            if (c.vars["id"] != c.me.id) throw forbidden()
            mapOf("today_cancel_count" to cancelsToday(c.me), "max_count" to MAX_CANCELS)
        }

        // A cancel of the buyer's own counts; one the app makes when time ran out does not.
        s.route("DELETE", "quick_order/{id}/") { c ->
            val order = own(c)
            if (order.status != "pairing") throw ApiError(400, CODE_BAD_PARAMS, "订单已结束")
            order.status = "cancelled"
            if (c.str("auto_cancel") != "true") cancels[c.me] = today() to cancelsToday(c.me) + 1
            null
        }

        // For a provider: the quick orders of the channels of the provider's services, still open or
        // snatched by the provider, newest first; with quick_order_id only that one.
        s.route("GET", "user/{id}/snatch_order_list/") { c ->
            if (c.vars["id"] != c.me.id) throw forbidden()
            val services = Store.services.filter { ServiceRoutes.sellerId(it) == c.me.id }
            if (services.isEmpty()) throw ApiError(400, CODE_NO_SERVICE, "发布服务后才能抢单")
            val wanted = c.query["quick_order_id"]
            val list = all().filter { it.buyer !== c.me && (wanted == null || it.id == wanted) }.sortedByDescending { it.createdAt }
                .mapNotNull { order ->
                    val mine = order.snatches.firstOrNull { it.provider === c.me }
                    val service = services.firstOrNull { ServiceRoutes.channelId(it) == order.channel.get("id").asString }
                    when {
                        mine != null -> pairView(order, mine)
                        service != null && order.status == "pairing" -> linkedMapOf("id" to order.id, "quick_order_id" to order.id,
                            "key" to order.key, "remark" to order.remark, "status" to "pairing", "service" to service,
                            "text" to null, "is_other" to order.isOther, "attachment" to null)
                        else -> null
                    }
                }
            StubServer.pageOf(list, 0) { it }
        }

        // A provider answers an open quick order through one of the provider's services, with a few
        // words or an uploaded recording.
        s.route("POST", "snatch_order/") { c ->
            val order = all().firstOrNull { it.id == c.str("quick_order_id") } ?: throw notFound()
            val service = ServiceRoutes.service(c.str("service_id"))
            if (ServiceRoutes.sellerId(service) != c.me.id || order.buyer === c.me) throw forbidden()
            if (order.status != "pairing") throw ApiError(400, CODE_BAD_PARAMS, "订单已结束")
            if (order.snatches.any { it.provider === c.me }) throw ApiError(400, CODE_BAD_PARAMS, "你已经抢过这个订单了")
            val attachment = c.str("attachment_id")?.let { Uploads.attachments(JsonArray().apply { add(it) }).single() }
            val text = c.str("text")?.trim()
            if (attachment == null && text.isNullOrEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入抢单内容")
            val snatch = StoredSnatch("n" + (nextId++), c.me, service, text, attachment)
            order.snatches.add(snatch)
            pairView(order, snatch)
        }
    }

    private fun own(c: Call): StoredQuickOrder =
        quickOrders[c.me]?.firstOrNull { it.id == c.vars["id"] } ?: throw notFound()

    private fun status(order: StoredQuickOrder) = if (order.status == "pairing") "doing" else "end"

    /** The app's QuickOrder JSON; expired_secs is what is left of waiting or, once snatched, of choosing. */
    private fun view(order: StoredQuickOrder): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000.0
        val left = order.snatches.firstOrNull()?.let { CHOOSE_SECS - (now - it.createdAt) } ?: (PAIR_SECS - (now - order.createdAt))
        return linkedMapOf("id" to order.id, "user" to order.buyer.view(false), "channel" to order.channel,
            "key" to order.key, "remark" to order.remark, "expired_secs" to left.toInt().coerceAtLeast(0))
    }

    /** The app's PairOrder JSON of a provider's [snatch]. */
    private fun pairView(order: StoredQuickOrder, snatch: StoredSnatch): Map<String, Any?> = linkedMapOf(
        "id" to snatch.id, "quick_order_id" to order.id, "key" to order.key, "remark" to order.remark,
        "status" to status(order), "service" to snatch.service, "text" to snatch.text, "is_other" to order.isOther,
        "attachment" to snatch.attachment,
    )
}
