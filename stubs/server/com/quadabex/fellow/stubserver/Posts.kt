// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: a post as each
// reader sees it (likes, comments, its circle), likes and comments with the notifications they make,
// deleting and pinning posts, the review and circle-admin deletes, the daily post allowance, the
// posts of a circle and the search in circle posts, and the places near a point that a post can
// name (from the small list in Catalogue.kt).
package com.quadabex.fellow.stubserver

import java.util.Calendar
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One comment on post [postId]; [replyTo] is the user answered, if any. */
internal class StoredComment(val id: String, val postId: String, val user: Account, val content: String, val replyTo: Account?) {
    val createdAt = System.currentTimeMillis() / 1000.0
}

internal object PostRoutes {

    private const val POI_PAGE = 10
    private const val POI_RADIUS_KM = 20.0

    // By post id: who liked it, and its comments newest first.
    private val likes = HashMap<String, LinkedHashSet<String>>()
    private val comments = HashMap<String, ArrayList<StoredComment>>()
    val staff: MutableSet<Account> = Collections.newSetFromMap(WeakHashMap())

    fun authorOf(post: Map<String, Any?>): Account? = Store.accounts[(post["user"] as? Map<*, *>)?.get("id")]

    fun circleOf(post: Map<String, Any?>): StoredCircle? =
        (post["circle"] as? Map<*, *>)?.let { ContentRoutes.circleById(it["id"] as? String) }

    fun commentCount(post: Map<String, Any?>, since: Double = 0.0): Int = comments[post["id"]]?.count { it.createdAt >= since } ?: 0

    /** A post in a private circle is seen by its members only. */
    fun visible(post: Map<String, Any?>, me: Account): Boolean =
        circleOf(post)?.let { it.isPublic || me.id in it.members } ?: true

    /** The app's Post JSON as [me] sees it: counts, own like and circle as they are now. */
    fun view(post: Map<String, Any?>, me: Account): Map<String, Any?> = LinkedHashMap(post).apply {
        val id = post["id"]
        authorOf(post)?.let { put("user", it.view(false)) }
        put("like_count", likes[id]?.size ?: 0)
        put("is_like", likes[id]?.contains(me.id) == true)
        put("comment_count", commentCount(post))
        put("circle", circleOf(post)?.let { ContentRoutes.circleView(it, me) })
    }

    /** The review actions a reviewer is offered on posts ([key] cmt_admin: on comments); none for anyone else. */
    fun postAdmin(account: Account, key: String = "post_admin"): Any? = if (account in staff) HomeRoutes.catalogue().get(key) else null

    /** Refuses a post to [circle] by a muted user, or by a non-member where only members post. */
    fun checkPoster(circle: StoredCircle, me: Account) {
        if (me.id in circle.muted) throw ApiError(400, CODE_BAD_PARAMS, "你已被该圈子禁言")
        if (circle.postOnlyJoined && me.id !in circle.members) throw ApiError(400, CODE_BAD_PARAMS, "加入圈子后才能发帖")
    }

    private fun post(id: String?): Map<String, Any?> =
        Store.posts.firstOrNull { it["id"] == id } ?: throw notFound()

    private fun comment(id: String?): StoredComment =
        comments.values.flatten().firstOrNull { it.id == id } ?: throw notFound()

    private fun remove(post: Map<String, Any?>) {
        Store.posts.remove(post)
        likes.remove(post["id"])
        comments.remove(post["id"])
    }

    private fun link(post: Map<String, Any?>) = "taowo://post/${post["id"]}/"

    private fun thumb(post: Map<String, Any?>): String? =
        ((post["attachment"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("url") as? String

    private fun bool(c: Call, key: String): Boolean =
        c.body.get(key)?.takeIf { it.isJsonPrimitive }?.asString == "true"

    /** [me] acting as an admin of the circle of [post] over its author; the circle when allowed. */
    private fun adminOver(post: Map<String, Any?>, author: Account?, me: Account): StoredCircle {
        val circle = circleOf(post)
        val mine = circle?.role(me.id) ?: -1
        if (circle == null || mine < 1 || (author != null && (circle.role(author.id) ?: -1) >= mine)) {
            throw forbidden()
        }
        return circle
    }

    private fun commentView(comment: StoredComment) = linkedMapOf(
        "id" to comment.id, "content" to comment.content, "user" to comment.user.view(false),
        "reply_user" to comment.replyTo?.view(false), "reply_user_id" to comment.replyTo?.id,
        "created_at" to comment.createdAt, "post_id" to comment.postId,
    )

    fun register(s: StubServer) {
        s.route("GET", "feed/post/{id}/") { c ->
            val post = post(c.vars["id"])
            if (!visible(post, c.me)) throw ApiError(403, 403, "加入圈子后才能查看")
            view(post, c.me)
        }
        s.route("DELETE", "feed/post/{id}/") { c ->
            val post = post(c.vars["id"])
            if (authorOf(post) !== c.me) throw forbidden()
            remove(post)
            emptyMap<String, Any>()
        }
        // The author of a liked post hears of the first like of each user.
        s.route("POST", "feed/post/{id}/like/") { c ->
            val post = post(c.vars["id"])
            if (likes.getOrPut(post["id"] as String) { LinkedHashSet() }.add(c.me.id)) {
                authorOf(post)?.let { ContentRoutes.notify(it, "like", c.me, "赞了你的动态", link(post), thumb(post)) }
            }
            view(post, c.me)
        }
        s.route("POST", "feed/post/{id}/unlike/") { c ->
            val post = post(c.vars["id"])
            likes[post["id"]]?.remove(c.me.id)
            view(post, c.me)
        }
        // Pins a post of one's own to the top of one's page.
        s.route("POST", "feed/post/{id}/top/") { c ->
            val post = post(c.vars["id"])
            if (authorOf(post) !== c.me) throw forbidden()
            @Suppress("UNCHECKED_CAST")
            (post as MutableMap<String, Any?>)["top"] = bool(c, "top")
            view(post, c.me)
        }
        // A reviewer's action from the catalogue's post_admin list; "delete" takes the post down.
        s.route("POST", "feed/post/{id}/admin/") { c ->
            val post = post(c.vars["id"])
            if (c.me !in staff) throw forbidden()
            if (c.str("action") != "delete") throw ApiError(400, CODE_BAD_PARAMS, "未知的操作")
            remove(post)
            emptyMap<String, Any>()
        }
        // A circle admin takes down a post of a lower member, and with mute stops them posting there.
        s.route("POST", "feed/post/{id}/circle_admin_delete/") { c ->
            val post = post(c.vars["id"])
            val author = authorOf(post)
            val circle = adminOver(post, author, c.me)
            remove(post)
            if (bool(c, "mute") && author != null) circle.muted.add(author.id)
            emptyMap<String, Any>()
        }

        s.route("GET", "feed/post/{id}/comments/") { c ->
            val post = post(c.vars["id"])
            StubServer.pageOf(comments[post["id"]].orEmpty(), c.page()) { commentView(it) }
        }
        // A comment notifies the post's author, and a reply also the user answered.
        s.route("POST", "feed/comment/") { c ->
            val post = post(c.str("post_id"))
            val content = c.str("content")?.trim().orEmpty()
            if (content.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入评论内容")
            if (!visible(post, c.me)) throw ApiError(403, 403, "加入圈子后才能评论")
            circleOf(post)?.let { if (c.me.id in it.muted) throw ApiError(400, CODE_BAD_PARAMS, "你已被该圈子禁言") }
            val replyTo = c.str("reply_user_id")?.let { Store.accounts[it] ?: throw notFound() }
            val comment = StoredComment(ContentRoutes.newId("m"), post["id"] as String, c.me, content, replyTo)
            comments.getOrPut(comment.postId) { ArrayList() }.add(0, comment)
            val author = authorOf(post)
            author?.let { ContentRoutes.notify(it, "comment", c.me, content, link(post), thumb(post)) }
            if (replyTo != null && replyTo !== author) ContentRoutes.notify(replyTo, "comment", c.me, "回复了你：$content", link(post), thumb(post))
            commentView(comment)
        }
        // By the comment's author or the post's.
        s.route("DELETE", "feed/comment/{id}/") { c ->
            val comment = comment(c.vars["id"])
            if (comment.user !== c.me && authorOf(post(comment.postId)) !== c.me) throw forbidden()
            comments[comment.postId]?.remove(comment)
            emptyMap<String, Any>()
        }
        // A reviewer's action from the catalogue's cmt_admin list; "delete" takes the comment down.
        s.route("POST", "feed/comment/{id}/admin/") { c ->
            val comment = comment(c.vars["id"])
            if (c.me !in staff) throw forbidden()
            if (c.str("action") != "delete") throw ApiError(400, CODE_BAD_PARAMS, "未知的操作")
            comments[comment.postId]?.remove(comment)
            emptyMap<String, Any>()
        }
        s.route("POST", "feed/comment/{id}/circle_admin_delete/") { c ->
            val comment = comment(c.vars["id"])
            val circle = adminOver(post(comment.postId), comment.user, c.me)
            comments[comment.postId]?.remove(comment)
            if (bool(c, "mute")) circle.muted.add(comment.user.id)
            emptyMap<String, Any>()
        }

        // How many more posts the caller may make today (the catalogue's post_restraint, more
        // for VIPs), and whether the circle takes their post.
        s.route("GET", "user/check_today_post/") { c ->
            c.query["circle_id"]?.let { checkPoster(ContentRoutes.circleById(it) ?: throw notFound(), c.me) }
            val config = HomeRoutes.catalogue().getAsJsonObject("config")
            Payments.expireVip(c.me)
            val limit = config.get(if (c.me.wallet["vip_expire"] != null) "post_vip_restraint" else "post_restraint").asInt
            val midnight = startOf(Calendar.DAY_OF_MONTH)
            val today = Store.posts.count { authorOf(it) === c.me && (it["created_at"] as Double) >= midnight }
            if (today >= limit) throw ApiError(400, CODE_BAD_PARAMS, "今天已发布${limit}条动态，明天再来吧")
            mapOf("info" to "今天还可以发布${limit - today}条动态")
        }

        // A circle's posts, newest first, or with hot=1 the most liked and commented first.
        s.route("GET", "search/circle_posts/") { c ->
            val circle = ContentRoutes.circleById(c.query["circle_id"]) ?: throw notFound()
            val posts = Store.posts.filter { circleOf(it) === circle && visible(it, c.me) }
            val sorted = if (c.query["hot"] == "1") posts.sortedByDescending { (likes[it["id"]]?.size ?: 0) + commentCount(it) } else posts
            LinkedHashMap(StubServer.pageOf(sorted, c.page()) { view(it, c.me) }).apply {
                if (!circle.isPublic && c.me.id !in circle.members) put("empty", "私密圈子，加入后才能查看帖子")
            }
        }
        s.route("GET", "search/search_circle_posts/") { c ->
            val query = c.query["query"].orEmpty().trim()
            val found = Store.posts.filter {
                query.isNotEmpty() && circleOf(it) != null && visible(it, c.me) && (it["content"] as? String).orEmpty().contains(query, true)
            }
            StubServer.pageOf(found, c.page()) { view(it, c.me) }
        }

        // Places of the catalogue within reach of the point, nearest first, pages of ten from 1.
        s.route("GET", "other/other/search_nearby_poi/") { c ->
            val lat = c.query["lat"]?.toDoubleOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val lng = c.query["lng"]?.toDoubleOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val keywords = c.query["keywords"].orEmpty().trim()
            val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val places = HomeRoutes.catalogue().getAsJsonArray("pois").map { it.asJsonObject }.map { poi ->
                val (pLng, pLat) = poi.get("location").asString.split(",").map { it.toDouble() }
                poi to distanceKm(lat, lng, pLat, pLng)
            }.filter { (poi, km) ->
                km <= POI_RADIUS_KM && (keywords.isEmpty() || poi.get("name").asString.contains(keywords) || poi.get("address").asString.contains(keywords))
            }.sortedBy { it.second }.map { it.first }
            val from = (page - 1) * POI_PAGE
            linkedMapOf(
                "next" to if (from + POI_PAGE < places.size) (page + 1).toString() else "",
                "list" to places.drop(from).take(POI_PAGE), "count" to places.size, "empty" to null,
            )
        }
    }

    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371 * asin(sqrt(a))
    }
}
