// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: circles, posts,
// orders and notifications, as far as the circle, post, order and notification screens load them.
// An order placed on a user's service, and each move of it, is pushed to the other side through the
// IM stand-in, as the app's pushes come.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonElement
import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.msg.model.CustomNotification
import java.util.Calendar
import java.util.WeakHashMap

/** One circle; members are account ids in joining order, the creator first. */
internal class StoredCircle(val id: String, var creator: Account, var name: String, var bio: String) {
    var avatar: String? = null
    val members = ArrayList<String>()
    val createdAt = System.currentTimeMillis() / 1000.0
    val admins = LinkedHashSet<String>()
    val muted = LinkedHashSet<String>()
    var isPublic = true
    var needApply = false
    var postOnlyJoined = false
    // Members who keep the circle off their profile, and members' nicknames in the circle.
    val hidden = HashSet<String>()
    val nicknames = HashMap<String, String>()
    // When each member last opened the circle, for its count of new posts.
    val viewedAt = HashMap<String, Double>()
    val applies = ArrayList<StoredApply>()

    /** The role of account [id] (MemberRole values: creator 2, admin 1, member 0), null if none. */
    fun role(id: String): Int? = when {
        creator.id == id -> 2
        id in admins -> 1
        id in members -> 0
        else -> null
    }
}

/** One request of [user] to join [circle]: status 0 waiting, 1 approved, 2 rejected. */
internal class StoredApply(val id: String, val circle: StoredCircle, val user: Account) {
    var status = 0
    val createdAt = System.currentTimeMillis() / 1000.0
}

/** One order: [buyer] bought [count] of [service] (its JSON as stored). */
internal class StoredOrder(val id: String, val buyer: Account, val service: Map<String, Any?>, val count: Int) {
    var status = 10
    val createdAt = System.currentTimeMillis() / 1000.0
    // What the buyer paid, held until the order is finished (to the seller) or cancelled or refunded.
    val amount = ((service["price"] as? Number)?.toInt() ?: 0) * count
    // The buyer's rating, once rated.
    var star = 0f
    var comment: String? = null
    var anonymous = false
    var ratedAt = 0.0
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

    private val contents = WeakHashMap<Account, Content>()
    private var nextId = 1

    internal fun of(account: Account): Content = contents.getOrPut(account) { Content() }

    fun notificationsOf(account: Account): List<Map<String, Any?>> = of(account).notifications

    /**
     * Keeps a notification of [type] ("fans", "comment", "like" or "circle") for [to], newest first; none
     * when users act on their own things.
     */
    fun notify(to: Account, type: String, from: Account, content: String, link: String? = null, thumb: String? = null, extra: String? = null) {
        if (to === from) return
        of(to).notifications.add(0, linkedMapOf(
            "content" to content, "from_user" to from.view(false), "thumb" to thumb, "is_read" to false,
            "type" to type, "extra" to extra, "link" to link, "created_at" to System.currentTimeMillis() / 1000.0,
        ))
        // Circle notices are counted for the join tab of the circle notifications.
        if (type == "circle") to.unread["join_circle"] = ((to.unread["join_circle"] as? Int) ?: 0) + 1
    }

    fun newId(prefix: String) = prefix + (nextId++)

    fun allCircles(): List<StoredCircle> = Store.accounts.values.flatMap { of(it).circles }

    /** A circle's [name] and [bio] as the create and edit forms must send them, the name unused by others. */
    fun checkCircle(name: String, bio: String, except: StoredCircle?) {
        if (name.length !in 2..10) throw ApiError(400, CODE_BAD_PARAMS, "请输入2~10个字的圈子名称")
        if (bio.length !in 10..300) throw ApiError(400, CODE_BAD_PARAMS, "请输入10~300个字的圈子描述")
        if (allCircles().any { it !== except && it.name == name }) throw ApiError(400, CODE_BAD_PARAMS, "圈子名称已存在")
    }

    fun circleById(id: String?): StoredCircle? = allCircles().firstOrNull { it.id == id }

    fun removeCircle(circle: StoredCircle) = Store.accounts.values.forEach { of(it).circles.remove(circle) }

    private fun allOrders(): List<StoredOrder> = Store.accounts.values.flatMap { of(it).orders }

    /** The circles [user] belongs to, as [me] sees them, with role that of [user] (its user page). */
    fun circlesOf(user: Account, me: Account): List<Map<String, Any?>> = allCircles().filter { user.id in it.members }
        .map { LinkedHashMap(circleView(it, me)).apply { put("role", circleView(it, user)["role"]) } }

    fun register(s: StubServer) {
        // Notifications of one type ("fans", "comment", "like" or "circle"), newest first.
        s.route("GET", "notification/") { c ->
            val type = c.query["type"].orEmpty()
            if (type == "circle" && c.page() == 0) c.me.unread["join_circle"] = 0
            StubServer.pageOf(of(c.me).notifications.filter { it["type"] == type }, c.page()) { it }
        }

        s.route("GET", "lord/history/") { c -> StubServer.pageOf(of(c.me).nobleHistory, 0) { it } }

        // The four circle rankings: hot by member count, the day's by today's heat (the circles
        // active today), the total by all their heat.
        s.route("GET", "search/hot_circles/") { c -> circlePage(c, allCircles().sortedByDescending { it.members.size }) }
        s.route("GET", "search/daily_ranked_circles/") { c ->
            val today = startOf(Calendar.DAY_OF_MONTH)
            circlePage(c, allCircles().map { it to heat(it, today) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first })
        }
        s.route("GET", "search/total_ranked_circles/") { c -> circlePage(c, allCircles().sortedByDescending { heat(it) }) }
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
            checkCircle(name, bio, null)
            val circle = StoredCircle(newId("c"), c.me, name, bio)
            circle.avatar = c.str("avatar")?.let { AccountRoutes.storeAvatar(c.me, it) }
            circle.members.add(c.me.id)
            circle.viewedAt[c.me.id] = circle.createdAt
            of(c.me).circles.add(circle)
            circleView(circle, c.me)
        }
        // view=1 comes from the circle's page: the member has now seen its posts.
        s.route("GET", "circle/{id}/") { c ->
            val circle = circle(c)
            if (c.query["view"] == "1" && c.me.id in circle.members) circle.viewedAt[c.me.id] = System.currentTimeMillis() / 1000.0
            circleView(circle, c.me)
        }
        // A circle that asks for approval takes a request; any other takes the member at once.
        s.route("POST", "circle/{id}/apply/") { c ->
            val circle = circle(c)
            if (c.me.id !in circle.members) {
                if (circle.needApply) CircleRoutes.apply(circle, c.me) else CircleRoutes.join(circle, c.me)
            }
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
            circle?.let { PostRoutes.checkPoster(it, c.me) }
            val post = linkedMapOf<String, Any?>(
                "id" to newId("p"),
                "content" to content,
                "html_content" to null,
                "attachment" to Uploads.attachments(attachment),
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
            PostRoutes.view(post, c.me)
        }
        // The link card of a new post: the share card of what is shared to it.
        s.route("POST", "feed/post/get_post_link/") { c ->
            val card = ShareRoutes.card(c)
            linkedMapOf("icon" to card["img_link"], "title" to card["title"], "desc" to card["description"], "link" to card["link"])
        }

        s.route("GET", "user/{id}/order_services/") { c ->
            val id = c.vars["id"]
            StubServer.pageOf(Store.services.filter { ServiceRoutes.sellerId(it) == id }, 0) { it }
        }
        // Reorders the caller's services as listed; services not listed keep their places after.
        s.route("POST", "service/sort/") { c ->
            val ids = c.body.get("ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val mine = Store.services.filter { ServiceRoutes.sellerId(it) == c.me.id }
            val sorted = ids.mapNotNull { id -> mine.firstOrNull { it["id"] == id } } + mine.filter { it["id"] !in ids }
            val slots = Store.services.indices.filter { ServiceRoutes.sellerId(Store.services[it]) == c.me.id }
            slots.forEachIndexed { i, slot -> Store.services[slot] = sorted[i] }
            null
        }

        // Orders the caller placed, or with received=true the ones placed on the caller's services.
        s.route("GET", "order/") { c ->
            val received = c.query["received"] == "true"
            val orders = if (received) allOrders().filter { ServiceRoutes.sellerId(it.service) == c.me.id } else of(c.me).orders
            // Orders in progress first, as the list shows them under their own header.
            StubServer.pageOf(orders.sortedWith(compareBy({ it.status >= 100 }, { -it.createdAt })), c.page()) { orderView(it) }
        }
        s.route("GET", "order/{id}/") { c ->
            val order = allOrders().firstOrNull { it.id == c.vars["id"] } ?: throw notFound()
            if (order.buyer !== c.me && ServiceRoutes.sellerId(order.service) != c.me.id) throw forbidden()
            orderView(order)
        }
        // The order card of the chat with user {id}: the newest order between the two, either side
        // buying, and that user's first service to order when there is none yet.
        s.route("GET", "user/{id}/chat/") { c ->
            val other = Store.accounts[c.vars["id"]] ?: throw notFound()
            val order = allOrders().filter {
                (it.buyer === c.me && ServiceRoutes.sellerId(it.service) == other.id) || (it.buyer === other && ServiceRoutes.sellerId(it.service) == c.me.id)
            }.maxByOrNull { it.createdAt }
            linkedMapOf(
                "recent_order" to order?.let { orderView(it) },
                "recent_service" to Store.services.firstOrNull { ServiceRoutes.sellerId(it) == other.id },
            )
        }
        // Paid from the wallet balance at once.
        s.route("POST", "order/") { c ->
            val service = ServiceRoutes.service(c.str("service_id") ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误"))
            if (ServiceRoutes.sellerId(service) == c.me.id) throw ApiError(400, CODE_BAD_PARAMS, "不能给自己下单")
            // A resting service (take_status other than 0, shown as 休息中) takes no orders.
            if (service["take_status"] != 0) throw ApiError(400, CODE_BAD_PARAMS, "服务休息中，暂不接单")
            val count = c.str("count")?.toIntOrNull() ?: 1
            if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val amount = ((service["price"] as? Number)?.toInt() ?: 0) * count
            Ledger.change(c.me, Ledger.BALANCE, -amount, "下单 ${service["name"]}")
            val order = StoredOrder(newId("o"), c.me, service, count)
            of(c.me).orders.add(order)
            c.me.orderCount++
            Store.accounts[ServiceRoutes.sellerId(service)]?.let { push(it, "${c.me.nickname}下单了你的服务「${service["name"]}」") }
            // An order placed from a quick order ends it.
            c.str("quick_order_id")?.let { QuickOrders.ordered(it, c.me) }
            orderView(order)
        }

        // The order's life: each move made by one side from the statuses in which the app offers it.
        move(s, "server_confirm", true, setOf(10), 20) { order, _ ->
            currentService(order)?.let { it["order_number"] = (it["order_number"] as? Int ?: 0) + 1 }
        }
        move(s, "server_cancel", true, setOf(10), 161) { order, _ -> refund(order) }
        move(s, "buyer_cancel", false, setOf(10), 160) { order, _ -> refund(order) }
        move(s, "buyer_apply_refund", false, setOf(20), 30)
        move(s, "server_refuse_refund", true, setOf(30), 31)
        move(s, "buyer_appeal", false, setOf(31), 40)
        move(s, "server_confirm_refund", true, setOf(30, 31, 40), 140) { order, _ -> refund(order) }
        move(s, "buyer_finish", false, setOf(20, 30, 31, 40), 100) { order, _ ->
            val seller = Store.accounts[ServiceRoutes.sellerId(order.service)] ?: throw notFound()
            Ledger.change(seller, Ledger.INCOME, order.amount, "订单收入 ${order.service["name"]}", "来自${order.buyer.nickname}")
        }
        // The rating becomes a comment of the service and moves its stars.
        move(s, "buyer_rate", false, setOf(100, 101, 103), 200) { order, c ->
            val star = c.str("star")?.toIntOrNull()
            if (star == null || star !in 1..5) throw ApiError(400, CODE_BAD_PARAMS, "请选择评分")
            order.star = star.toFloat()
            order.comment = c.str("content")?.trim().orEmpty()
            order.anonymous = c.str("anonymous") == "true"
            order.ratedAt = System.currentTimeMillis() / 1000.0
            currentService(order)?.let {
                val rated = ratings(order.service["id"])
                it["comment_count"] = rated.size
                it["star"] = rated.map { r -> r.star }.average().toFloat()
            }
        }
        // The service's comments are its buyers' ratings, newest first; limit asks for the first few.
        s.route("GET", "service/{id}/comments/") { c ->
            val rated = ratings(ServiceRoutes.service(c.vars["id"])["id"]).sortedByDescending { it.ratedAt }
            val limit = c.query["limit"]?.toIntOrNull()
            StubServer.pageOf(if (limit == null) rated else rated.take(limit), if (limit == null) c.page() else 0) { commentView(it) }
        }
    }

    /**
     * Serves order/{id}/[action]/: the buyer's or (with [seller]) the seller's move of an order in
     * one of the statuses [from] to [to], after [effect].
     */
    private fun move(s: StubServer, action: String, seller: Boolean, from: Set<Int>, to: Int, effect: (StoredOrder, Call) -> Unit = { _, _ -> }) {
        s.route("POST", "order/{id}/$action/") { c ->
            val order = allOrders().firstOrNull { it.id == c.vars["id"] } ?: throw notFound()
            if (if (seller) ServiceRoutes.sellerId(order.service) != c.me.id else order.buyer !== c.me) throw forbidden()
            if (order.status !in from) throw ApiError(400, CODE_BAD_PARAMS, "订单状态已变化，请刷新后重试")
            effect(order, c)
            order.status = to
            (if (seller) order.buyer else Store.accounts[ServiceRoutes.sellerId(order.service)])
                ?.let { push(it, "订单「${order.service["name"]}」${statusTexts[to]}") }
            orderView(order)
        }
    }

    /** Tells [to] of what was done to their order: a push (the app's PushModel) linking to My Orders. */
    private fun push(to: Account, content: String) {
        // A user who turned pushes off in the message settings gets none.
        if (to.settings["push_enabled"] == false) return
        val notification = CustomNotification()
        notification.content = StubServer.gson.toJson(linkedMapOf("title" to "订单消息", "content" to content,
            "link" to "taowo://orders/", "push_type" to "order"))
        notification.time = System.currentTimeMillis()
        LocalIm.notifyCustom(to.imId, notification)
    }

    /** The buyer's coins back. */
    private fun refund(order: StoredOrder) =
        Ledger.change(order.buyer, Ledger.BALANCE, order.amount, "订单退款 ${order.service["name"]}")

    /** The service of [order] as it is now, unless deleted. */
    @Suppress("UNCHECKED_CAST")
    private fun currentService(order: StoredOrder) = Store.services.firstOrNull { it["id"] == order.service["id"] } as? MutableMap<String, Any?>

    private fun ratings(serviceId: Any?): List<StoredOrder> = allOrders().filter { it.service["id"] == serviceId && it.ratedAt > 0 }

    /** The app's ServiceComment JSON of a rated order. */
    private fun commentView(order: StoredOrder): Map<String, Any?> = linkedMapOf(
        "id" to order.id,
        "created_at" to order.ratedAt,
        "avatar" to if (order.anonymous) null else order.buyer.avatar,
        "nickname" to if (order.anonymous) "匿名用户" else order.buyer.nickname,
        "star" to order.star,
        "content" to order.comment,
    )

    private fun circle(c: Call): StoredCircle = allCircles().firstOrNull { it.id == c.vars["id"] } ?: throw notFound()

    private fun json(element: JsonElement?): JsonElement? = element?.takeUnless { it.isJsonNull }

    /** A circle's heat: its members, posts and their comments, or since [since] the posts and comments made since. */
    private fun heat(circle: StoredCircle, since: Double = 0.0): Int {
        val posts = Store.posts.filter { PostRoutes.circleOf(it) === circle }
        return (if (since > 0) 0 else circle.members.size) + posts.count { (it["created_at"] as Double) >= since } +
            posts.sumOf { PostRoutes.commentCount(it, since) }
    }

    fun circlePage(c: Call, circles: List<StoredCircle>) = StubServer.pageOf(circles, c.page()) { circleView(it, c.me) }

    /**
     * The app's Circle JSON as [me] sees it; role is [title]'s role in it (the user whose circles
     * are listed), self_role the caller's. action is "applied" while [me]'s request waits and
     * "reject" after one was refused; the page shows join and post for any other action.
     */
    fun circleView(circle: StoredCircle, me: Account, title: Account = me): Map<String, Any?> {
        val role = circle.role(me.id)
        val request = circle.applies.lastOrNull { it.user === me }
        val posts = Store.posts.filter { PostRoutes.circleOf(it) === circle }
        val seen = circle.viewedAt[me.id]
        return linkedMapOf(
            "id" to circle.id,
            "avatar" to circle.avatar,
            "bio" to circle.bio,
            "name" to circle.name,
            "creator" to "圈主：${circle.creator.nickname}",
            "heat" to heat(circle).toString(),
            "action" to when {
                role != null -> "normal"
                request?.status == 0 -> "applied"
                request?.status == 2 -> "reject"
                else -> "normal"
            },
            "need_apply" to circle.needApply,
            "is_public" to circle.isPublic,
            "can_post_only_joined" to circle.postOnlyJoined,
            "role" to circle.role(title.id),
            "self_role" to role,
            "member_count" to circle.members.size,
            "new_post_count" to if (seen == null) 0 else posts.count { (it["created_at"] as Double) > seen && PostRoutes.authorOf(it) !== me },
            "share" to linkedMapOf("title" to circle.name, "desc" to circle.bio, "thumb" to circle.avatar.orEmpty(), "link" to "taowo://circle/${circle.id}/"),
            "settings" to if (role == null) null else mapOf("nickname" to circle.nicknames[me.id], "profile_visible" to (me.id !in circle.hidden)),
            "members" to CircleRoutes.members(circle).take(10),
            "recent_members" to circle.members.takeLast(5).mapNotNull { Store.accounts[it] }
                .map { mapOf("avatar" to it.avatar, "gender" to it.gender) },
        )
    }

    /** The app's Order JSON. */
    private fun orderView(order: StoredOrder): Map<String, Any?> {
        val status = order.status
        // The steps reached of placed, taken and done.
        val reached = when (status) {
            in 100..103, 200 -> 3
            10, in 160..163 -> 1
            else -> 2
        }
        return linkedMapOf(
            "id" to order.id,
            "service" to order.service,
            "order_user" to order.buyer.view(false),
            "status" to status,
            "status_text" to statusTexts[status],
            "status_list" to listOf("下单", "接单", "完成").mapIndexed { i, text -> mapOf("text" to text, "mark" to (i < reached)) },
            "created_at" to order.createdAt,
            "finished" to (status >= 100),
            "pay_count" to order.count,
            "pay_amount" to order.amount,
            "star" to order.star,
        )
    }

    private val statusTexts = mapOf(
        10 to "待接单", 20 to "进行中", 30 to "退款中", 31 to "已拒绝退款", 40 to "申诉中",
        100 to "已完成", 101 to "已完成", 102 to "已完成", 103 to "已完成", 140 to "已退款", 141 to "已退款",
        160 to "已取消", 161 to "已取消", 162 to "已取消", 163 to "已取消", 200 to "已评价",
    )
}
