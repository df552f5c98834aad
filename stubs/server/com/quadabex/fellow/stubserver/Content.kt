// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: circles, posts,
// orders and notifications, as far as the circle, post, order and notification screens load them.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonElement
import java.util.WeakHashMap

/** One circle; members are account ids in joining order, the creator first. */
internal class StoredCircle(val id: String, val creator: Account, var name: String, var bio: String) {
    var avatar: String? = null
    val members = ArrayList<String>()
    val createdAt = System.currentTimeMillis() / 1000.0
}

/** One order: [buyer] bought [count] of [service] (its JSON as stored). */
internal class StoredOrder(val id: String, val buyer: Account, val service: Map<String, Any?>, val count: Int) {
    var status = 10
    val createdAt = System.currentTimeMillis() / 1000.0
}

/**
 * What each account owns. Kept by account, so it goes when StubServer.stop clears the accounts.
 */
internal class Content {
    val circles = ArrayList<StoredCircle>()
    val orders = ArrayList<StoredOrder>()
    val notifications = ArrayList<Map<String, Any?>>()
    val nobleHistory = ArrayList<Map<String, Any?>>()
}

internal object ContentRoutes {

    private const val CODE_BAD_PARAMS = 400
    private const val ROLE_MEMBER = 0
    private const val ROLE_CREATOR = 2

    private val contents = WeakHashMap<Account, Content>()
    private var nextId = 1

    private fun of(account: Account): Content = contents.getOrPut(account) { Content() }

    /**
     * Keeps a notification of [type] ("fans", "comment" or "like") for [to], newest first; none
     * when users act on their own things.
     */
    fun notify(to: Account, type: String, from: Account, content: String, link: String? = null, thumb: String? = null, extra: String? = null) {
        if (to === from) return
        of(to).notifications.add(0, linkedMapOf(
            "content" to content, "from_user" to from.view(false), "thumb" to thumb, "is_read" to false,
            "type" to type, "extra" to extra, "link" to link, "created_at" to System.currentTimeMillis() / 1000.0,
        ))
    }

    private fun newId(prefix: String) = prefix + (nextId++)

    private fun allCircles(): List<StoredCircle> = Store.accounts.values.flatMap { of(it).circles }

    private fun allOrders(): List<StoredOrder> = Store.accounts.values.flatMap { of(it).orders }

    /** The circles [user] belongs to, as [me] sees them, with role that of [user] (its user page). */
    fun circlesOf(user: Account, me: Account): List<Map<String, Any?>> = allCircles().filter { user.id in it.members }
        .map { LinkedHashMap(circleView(it, me)).apply { put("role", circleView(it, user)["role"]) } }

    fun register(s: StubServer) {
        // Notifications of one type ("fans", "comment" or "like"), newest first.
        s.route("GET", "notification/") { c ->
            val type = c.query["type"].orEmpty()
            StubServer.pageOf(of(c.me).notifications.filter { it["type"] == type }, c.page()) { it }
        }

        s.route("GET", "lord/history/") { c -> StubServer.pageOf(of(c.me).nobleHistory, 0) { it } }

        // The four circle rankings; with no heat kept here, the ranked ones go by member count.
        s.route("GET", "search/hot_circles/") { c -> circlePage(c, allCircles().sortedByDescending { it.members.size }) }
        s.route("GET", "search/daily_ranked_circles/") { c -> circlePage(c, allCircles().sortedByDescending { it.members.size }) }
        s.route("GET", "search/total_ranked_circles/") { c -> circlePage(c, allCircles().sortedByDescending { it.members.size }) }
        s.route("GET", "search/latest_circles/") { c -> circlePage(c, allCircles().sortedByDescending { it.createdAt }) }
        s.route("GET", "search/search_circles/") { c ->
            val query = c.query["query"].orEmpty().trim()
            circlePage(c, allCircles().filter { query.isEmpty() || it.name.contains(query) })
        }
        // Circles the caller may post to: the ones joined.
        s.route("GET", "circle/post_circles/") { c -> circlePage(c, allCircles().filter { c.me.id in it.members }) }

        s.route("POST", "circle/") { c ->
            val name = c.str("name")?.trim().orEmpty()
            val bio = c.str("bio")?.trim().orEmpty()
            if (name.length !in 2..10) throw ApiError(400, CODE_BAD_PARAMS, "请输入2~10个字的圈子名称")
            if (bio.length !in 10..300) throw ApiError(400, CODE_BAD_PARAMS, "请输入10~300个字的圈子描述")
            if (allCircles().any { it.name == name }) throw ApiError(400, CODE_BAD_PARAMS, "圈子名称已存在")
            val circle = StoredCircle(newId("c"), c.me, name, bio)
            circle.members.add(c.me.id)
            of(c.me).circles.add(circle)
            circleView(circle, c.me)
        }
        s.route("GET", "circle/{id}/") { c -> circleView(circle(c), c.me) }
        // Circles here take members without review.
        s.route("POST", "circle/{id}/apply/") { c ->
            val circle = circle(c)
            if (c.me.id !in circle.members) circle.members.add(c.me.id)
            circleView(circle, c.me)
        }

        // A new post goes first in the square feed that HomeRoutes serves.
        s.route("POST", "feed/post/") { c ->
            val content = c.str("content").orEmpty()
            val attachment = c.body.get("attachment")?.takeIf { it.isJsonArray }
            if (content.isBlank() && (attachment == null || attachment.asJsonArray.size() == 0) && !c.body.has("links")) {
                throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
            }
            val circle = c.str("circle_id")?.let { id -> allCircles().firstOrNull { it.id == id } ?: throw notFound() }
            val post = linkedMapOf<String, Any?>(
                "id" to newId("p"),
                "content" to content,
                "html_content" to null,
                "attachment" to (attachment ?: emptyList<Any>()),
                "user" to c.me.view(false),
                "location" to json(c.body.get("location")),
                "comment_count" to 0,
                "like_count" to 0,
                "is_like" to false,
                "created_at" to System.currentTimeMillis() / 1000.0,
                "link" to null,
                "circle" to circle?.let { circleView(it, c.me) },
                "top" to false,
                "links" to json(c.body.get("links")),
            )
            Store.posts.add(0, post)
            post
        }
        // The card of a shared user or service; other kinds are not kept here.
        s.route("POST", "feed/post/get_post_link/") { c ->
            c.str("user_id")?.let { id ->
                val user = Store.accounts[id] ?: throw notFound()
                return@route linkedMapOf("icon" to user.avatar, "title" to user.nickname, "desc" to user.bio,
                    "link" to "taowo://user?id=${user.id}")
            }
            c.str("service_id")?.let { id ->
                val service = service(id)
                return@route linkedMapOf("icon" to null, "title" to service["name"], "desc" to service["description"],
                    "link" to "taowo://service?id=$id")
            }
            throw notFound()
        }

        s.route("GET", "user/{id}/order_services/") { c ->
            val id = c.vars["id"]
            StubServer.pageOf(Store.services.filter { sellerId(it) == id }, 0) { it }
        }
        // Reorders the caller's services as listed; services not listed keep their places after.
        s.route("POST", "service/sort/") { c ->
            val ids = c.body.get("ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val mine = Store.services.filter { sellerId(it) == c.me.id }
            val sorted = ids.mapNotNull { id -> mine.firstOrNull { it["id"] == id } } + mine.filter { it["id"] !in ids }
            val slots = Store.services.indices.filter { sellerId(Store.services[it]) == c.me.id }
            slots.forEachIndexed { i, slot -> Store.services[slot] = sorted[i] }
            null
        }

        // Orders the caller placed, or with received=true the ones placed on the caller's services.
        s.route("GET", "order/") { c ->
            val received = c.query["received"] == "true"
            val orders = if (received) allOrders().filter { sellerId(it.service) == c.me.id } else of(c.me).orders
            StubServer.pageOf(orders.sortedByDescending { it.createdAt }, c.page()) { orderView(it) }
        }
        s.route("GET", "order/{id}/") { c ->
            val order = allOrders().firstOrNull { it.id == c.vars["id"] } ?: throw notFound()
            if (order.buyer !== c.me && sellerId(order.service) != c.me.id) throw ApiError(403, 403, "您当前没有访问权限")
            orderView(order)
        }
        // The order card of the chat with user {id}: the newest order between the two, either side
        // buying, and that user's first service to order when there is none yet.
        s.route("GET", "user/{id}/chat/") { c ->
            val other = Store.accounts[c.vars["id"]] ?: throw notFound()
            val order = allOrders().filter {
                (it.buyer === c.me && sellerId(it.service) == other.id) || (it.buyer === other && sellerId(it.service) == c.me.id)
            }.maxByOrNull { it.createdAt }
            linkedMapOf(
                "recent_order" to order?.let { orderView(it) },
                "recent_service" to Store.services.firstOrNull { sellerId(it) == other.id },
            )
        }
        // Paid from the wallet balance at once.
        s.route("POST", "order/") { c ->
            val service = service(c.str("service_id") ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误"))
            if (sellerId(service) == c.me.id) throw ApiError(400, CODE_BAD_PARAMS, "不能给自己下单")
            val count = c.str("count")?.toIntOrNull() ?: 1
            if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val amount = ((service["price"] as? Number)?.toInt() ?: 0) * count
            Ledger.change(c.me, Ledger.BALANCE, -amount, "下单 ${service["name"]}")
            val order = StoredOrder(newId("o"), c.me, service, count)
            of(c.me).orders.add(order)
            c.me.orderCount++
            orderView(order)
        }
    }

    private fun circle(c: Call): StoredCircle = allCircles().firstOrNull { it.id == c.vars["id"] } ?: throw notFound()

    private fun service(id: String): Map<String, Any?> = Store.services.firstOrNull { it["id"] == id } ?: throw notFound()

    private fun sellerId(service: Map<String, Any?>): Any? = (service["user"] as? Map<*, *>)?.get("id")

    private fun json(element: JsonElement?): JsonElement? = element?.takeUnless { it.isJsonNull }

    private fun circlePage(c: Call, circles: List<StoredCircle>) = StubServer.pageOf(circles, c.page()) { circleView(it, c.me) }

    /** The app's Circle JSON as [me] sees it. */
    private fun circleView(circle: StoredCircle, me: Account): Map<String, Any?> {
        val role = when {
            circle.creator === me -> ROLE_CREATOR
            me.id in circle.members -> ROLE_MEMBER
            else -> null
        }
        return linkedMapOf(
            "id" to circle.id,
            "avatar" to circle.avatar,
            "bio" to circle.bio,
            "name" to circle.name,
            "creator" to circle.creator.id,
            "heat" to null,
            "action" to null,
            "need_apply" to false,
            "is_public" to true,
            "role" to role,
            "self_role" to role,
            "member_count" to circle.members.size,
            "new_post_count" to 0,
            "recent_members" to circle.members.takeLast(5).mapNotNull { Store.accounts[it] }
                .map { mapOf("avatar" to it.avatar, "gender" to it.gender) },
        )
    }

    /** The app's Order JSON; waiting (10) is the only state reached here. */
    private fun orderView(order: StoredOrder): Map<String, Any?> {
        val price = (order.service["price"] as? Number)?.toInt() ?: 0
        return linkedMapOf(
            "id" to order.id,
            "service" to order.service,
            "order_user" to order.buyer.view(false),
            "status" to order.status,
            "status_text" to "待接单",
            "status_list" to listOf(
                mapOf("text" to "下单", "mark" to true),
                mapOf("text" to "接单", "mark" to false),
                mapOf("text" to "完成", "mark" to false),
            ),
            "created_at" to order.createdAt,
            "finished" to false,
            "pay_count" to order.count,
            "pay_amount" to price * order.count,
            "star" to 0f,
        )
    }

    private fun notFound() = ApiError(404, 404, "您请求的内容不存在或已被删除")
}
