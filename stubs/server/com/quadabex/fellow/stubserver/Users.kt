// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the user page
// (profile with follow/block state, gift wall, circles and groups, the user's posts and services,
// share card), visits, following and blocking with the follows and fans lists, the followed feed
// and the check before a post.
package com.quadabex.fellow.stubserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.WeakHashMap
import javax.imageio.ImageIO

/** Whom one account follows and has blocked, by account id. */
internal class Relations {
    val follows = LinkedHashSet<String>()
    val blocks = LinkedHashSet<String>()
    val followedAt = HashMap<String, Double>()
    // The pages this account visited, and the visitors of its own page.
    val visited = HashMap<String, Visit>()
    val visitedBy = HashMap<String, Visit>()
}

/** One user's visits to another's page: how many, and the last one (in seconds). */
internal class Visit {
    var times = 0
    var last = 0L
}

internal object UserRoutes {

    // Opening a page again within this many seconds is the same visit (a link loads the user first).
    private const val VISIT_SECONDS = 60

    // Keyed by the account object, so the state goes with the accounts when Store is cleared.
    private val relations = WeakHashMap<Account, Relations>()

    private fun of(account: Account): Relations = relations.getOrPut(account) { Relations() }

    fun relationsOf(account: Account): Relations = of(account)

    fun register(s: StubServer) {
        // Posts of the users the caller follows, newest first. Registered before user/{id}/, which
        // would take "like_post" for an id.
        s.route("GET", "user/like_post/") { c ->
            val follows = of(c.me).follows
            StubServer.pageOf(Store.posts.filter { post -> follows.any { it == authorId(post) } && PostRoutes.visible(post, c.me) }, c.page()) { PostRoutes.view(it, c.me) }
        }

        // Users the caller blocked, in blocking order; also before user/{id}/.
        s.route("GET", "user/block_list/") { c ->
            StubServer.pageOf(of(c.me).blocks.mapNotNull { Store.accounts[it] }, c.page()) { it.view(false) }
        }

        // Whom the caller follows, and the caller's fans, latest first; also before user/{id}/.
        s.route("GET", "user/followers/") { c ->
            val mine = of(c.me)
            StubServer.pageOf(mine.follows.reversed().mapNotNull { Store.accounts[it] }, c.page()) { followView(c.me, it, mine.followedAt[it.id]) }
        }
        s.route("GET", "user/fans/") { c ->
            val fans = Store.accounts.values.filter { c.me.id in of(it).follows }.sortedByDescending { of(it).followedAt[c.me.id] }
            StubServer.pageOf(fans, c.page()) { followView(c.me, it, of(it).followedAt[c.me.id]) }
        }

        // The pages the caller visited and the caller's visitors, latest first; reading the
        // visitors clears their unread count. DELETE empties a list.
        s.route("GET", "user/visited/") { c -> visitPage(c, of(c.me).visited) }
        s.route("GET", "user/visited_by/") { c ->
            if (c.page() == 0) c.me.unread["visit"] = 0
            visitPage(c, of(c.me).visitedBy)
        }
        s.route("DELETE", "user/visited/") { c -> of(c.me).visited.clear(); c.me.visitCount = 0; visitPage(c, of(c.me).visited) }
        s.route("DELETE", "user/visited_by/") { c -> of(c.me).visitedBy.clear(); c.me.visitedCount = 0; visitPage(c, of(c.me).visitedBy) }

        // Registered before AccountRoutes, so this answers user/{id}/: the same User JSON plus the
        // caller's follow and block state towards that user. The user page (userDetail, which
        // always sends from) is a visit.
        s.route("GET", "user/{id}/") { c ->
            val other = user(c)
            if (other !== c.me && c.query.containsKey("from")) visit(c.me, other)
            LinkedHashMap(other.view(other === c.me)).apply {
                put("is_like", other.id in of(c.me).follows)
                put("is_block", other.id in of(c.me).blocks)
                // The section's title counts the kinds of gift received.
                val gifts = GiftWall.gifts(other)
                put("gift_count", gifts.size)
                put("gifts", gifts)
                put("circles", ContentRoutes.circlesOf(other, c.me).let { mapOf("count" to it.size, "list" to it) })
                put("groups", GroupRoutes.groupsOf(other, c.me).let { mapOf("count" to it.size, "list" to it) })
                RoomRoutes.roomOfOwner(other)?.let { put("host", hostInfo(other, it, c.me)) }
            }
        }

        // Pinned ones first, then newest first, as Store keeps them.
        s.route("GET", "user/{id}/post/") { c ->
            val id = user(c).id
            val posts = Store.posts.filter { authorId(it) == id && PostRoutes.visible(it, c.me) }
            StubServer.pageOf(posts.sortedByDescending { it["top"] == true }, c.page()) { PostRoutes.view(it, c.me) }
        }

        // The user page asks for the first few (limit); count is always the total.
        s.route("GET", "user/{id}/services/") { c ->
            val id = user(c).id
            val all = Store.services.filter { authorId(it) == id }
            val limit = c.query["limit"]?.toIntOrNull()
            if (limit == null) {
                StubServer.pageOf(all, c.page()) { it }
            } else {
                linkedMapOf("next" to "", "list" to all.take(limit.coerceAtLeast(0)), "count" to all.size, "empty" to null)
            }
        }

        s.route("POST", "user/{id}/like_user/") { c ->
            val other = user(c)
            val like = c.bool("like")
            if (other === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能关注自己")
            val follows = of(c.me).follows
            // The counters move only when the state really changes.
            if (like && follows.add(other.id)) {
                of(c.me).followedAt[other.id] = System.currentTimeMillis() / 1000.0
                c.me.likeCount++
                other.fansCount++
                ContentRoutes.notify(other, "fans", c.me, "关注了你", "taowo://user/${c.me.id}/")
            } else if (!like && follows.remove(other.id)) {
                c.me.likeCount = (c.me.likeCount - 1).coerceAtLeast(0)
                other.fansCount = (other.fansCount - 1).coerceAtLeast(0)
            }
            mapOf("is_like" to like)
        }

        s.route("POST", "user/{id}/block_user/") { c ->
            val other = user(c)
            val block = c.bool("block")
            if (other === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能拉黑自己")
            if (block) of(c.me).blocks.add(other.id) else of(c.me).blocks.remove(other.id)
            mapOf("is_block" to block)
        }

        s.route("GET", "user/{id}/share/") { c ->
            val other = user(c)
            linkedMapOf(
                "title" to "${other.nickname}的主页",
                "desc" to other.bio.orEmpty(),
                "thumb" to other.avatar.orEmpty(),
                "link" to "taowo://user/${other.id}/",
            )
        }

        // The caller's remark for another user; global_info hands it to the caller's devices.
        s.route("POST", "user/{id}/user_remark/") { c ->
            val other = user(c)
            val remark = c.str("remark")?.trim() ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            c.me.remarks[other.id] = remark
            c.me.remarksTime = System.currentTimeMillis() / 1000.0
            mapOf("user_id" to other.id, "remark" to remark)
        }

        // The user's QR card: the code of the user's link, and the user's services.
        s.route("GET", "user/{id}/qrcode/") { c ->
            val other = user(c)
            linkedMapOf(
                "image" to qrImage("qr/user-${other.id}.png", "taowo://user/${other.id}/"),
                "services" to Store.services.filter { authorId(it) == other.id },
            )
        }
    }

    /**
     * The Mine tab's invite banner for [a]: its link opens the invite dialog with the user's invite
     * code (the uid) and the invite page of that code.
     */
    fun inviteBanner(a: Account): Map<String, Any?> {
        val code = a.uid.toString()
        val link = StubServer.rootUrl + "web/invite/?code=$code"
        val slogan = "猎心，淘你想要的服务"
        val invite = linkedMapOf(
            "qr1" to linkedMapOf("type" to "user", "qr_hint" to "扫码加我为好友", "slogan" to slogan, "qr_icon" to a.avatar.orEmpty(),
                "qr_link" to link, "hint" to "我的邀请码：$code", "nickname" to a.nickname, "gender" to a.gender, "uid" to code,
                "bio" to a.bio, "avatar" to a.avatar, "be_like_count" to a.fansCount, "be_visited_count" to a.visitedCount),
            "qr2" to linkedMapOf("type" to "app", "qr_hint" to "扫码下载猎心", "slogan" to slogan, "qr_icon" to "",
                "qr_link" to link, "hint" to "邀请码：$code", "bg" to StubServer.picture("invite/card.jpg"),
                "app_icon" to StubServer.picture("invite/app_icon.png")),
            "share" to linkedMapOf("link" to link, "title" to "${a.nickname}邀请你加入猎心", "desc" to slogan,
                "icon" to a.avatar.orEmpty(), "display" to "注册时填写我的邀请码$code，或打开$link"),
        )
        val share = URLEncoder.encode(StubServer.gson.toJson(invite), "UTF-8").replace("+", "%20")
        return linkedMapOf("image" to StubServer.picture("banner/invite.jpg"),
            "link" to "taowo://invite_share/?share=$share", "ratio" to 4.0)
    }

    /** Keeps a PNG of the QR code of [text] as the media [name]; returns its URL. */
    internal fun qrImage(name: String, text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        Store.media[name] = "image/png" to ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return StubServer.rootUrl + "media/" + name
    }

    /** A row of the follows or fans list: [user] with the caller's follow state, and when the follow was made. */
    private fun followView(me: Account, user: Account, at: Double?): Map<String, Any?> = linkedMapOf(
        "user" to LinkedHashMap(user.view(false)).apply { put("is_like", user.id in of(me).follows) },
        "created_at" to at,
    )

    private fun visitPage(c: Call, visits: Map<String, Visit>): Map<String, Any?> {
        val list = visits.entries.sortedByDescending { it.value.last }.mapNotNull { (id, v) -> Store.accounts[id]?.let { it to v } }
        return StubServer.pageOf(list, c.page()) { (user, v) ->
            linkedMapOf("times" to v.times, "last_visit_time" to v.last, "user" to user.view(false))
        }
    }

    /** [from] opens [to]'s page; a visitor who browses traceless (hide_visit_record) leaves no visit with [to]. */
    private fun visit(from: Account, to: Account) {
        val now = System.currentTimeMillis() / 1000
        val mine = of(from).visited.getOrPut(to.id) { Visit() }
        if (mine.times > 0 && now - mine.last < VISIT_SECONDS) {
            mine.last = now
            return
        }
        mine.times++
        mine.last = now
        from.visitCount = of(from).visited.size
        if (from.settings["hide_visit_record"] == true) return
        of(to).visitedBy.getOrPut(from.id) { Visit() }.apply { times++; last = now }
        to.visitedCount = of(to).visitedBy.size
        to.unread["visit"] = ((to.unread["visit"] as? Int) ?: 0) + 1
    }

    /**
     * The page's 直播间 section (UserHostInfo) for [user]'s [room]: the host level as the room card
     * computes it (left out for others while hide_host_level is on), and the room's top contributor.
     */
    private fun hostInfo(user: Account, room: LiveRoom, me: Account): Map<String, Any?> = linkedMapOf<String, Any?>(
        "title" to room.name, "subtitle" to "贡献第一", "room_id" to room.id,
        "top_user" to RoomGiftRoutes.ranked(RoomGiftRoutes.given(room)) { it.from }.firstOrNull()?.first?.view(false),
    ).apply {
        if (user === me || user.wealthSettings["hide_host_level"] != true) put("level", Wealth.levelOf(Ledger.amount(user, "host")))
    }

    /** The gifts [user] was given, one entry per gift with how many, the dearest first. */
    private fun user(c: Call): Account =
        Store.accounts[c.vars["id"]] ?: throw notFound()

    /** The id in the "user" object of a stored post or service. */
    @Suppress("UNCHECKED_CAST")
    private fun authorId(item: Map<String, Any?>): Any? = (item["user"] as? Map<String, Any?>)?.get("id")
}
