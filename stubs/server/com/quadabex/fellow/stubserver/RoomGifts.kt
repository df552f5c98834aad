// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: what is given in
// live rooms and what is computed from it — gifts sent in a room (through Ledger), the user's gift
// package, the first-recharge offer, the user card and its gift wall, online users and the room
// ranks, room privileges, the host's live stats and contributors. Everything is read from
// Ledger.gifts and the rooms; the catalogue data comes from Catalogue.kt.
package com.quadabex.fellow.stubserver

import java.util.Calendar
import java.util.WeakHashMap

internal object RoomGiftRoutes {

    private const val TOP_RANKS = 3

    // Each account's settings per room (RoomPrivilegeSetting), by room id.
    private val privileges = WeakHashMap<Account, HashMap<String, LinkedHashMap<String, Any?>>>()

    /** A gift, a privilege gift or a lucky box of the catalogue, as its JSON. */
    fun catalogueGift(id: String?): Map<String, Any?> =
        listOf("gifts", "privilege_gifts", "pandora_boxes").asSequence()
            .flatMap { HomeRoutes.catalogueItems(it).asSequence() }
            .firstOrNull { it["id"] == id } ?: throw notFound()

    private fun account(id: String?): Account = Store.accounts[id] ?: throw notFound()

    /** Start of today (days = 0) or of this month (months = 0), in seconds, moved by the offsets. */
    /** The seconds a rank "action" covers: round (this broadcast), today, month, pre_month, total. */
    private fun period(room: LiveRoom?, action: String?): ClosedFloatingPointRange<Double> = when (action) {
        "round" -> (room?.startedAt ?: 0L) / 1000.0..Double.MAX_VALUE
        "today", "day" -> startOf(Calendar.DAY_OF_MONTH)..Double.MAX_VALUE
        "month" -> startOf(Calendar.MONTH)..Double.MAX_VALUE
        "pre_month" -> startOf(Calendar.MONTH, -1)..startOf(Calendar.MONTH)
        else -> 0.0..Double.MAX_VALUE
    }

    fun given(room: LiveRoom, since: Double = 0.0): List<GiftRecord> =
        Ledger.gifts.filter { it.roomId == room.id && it.createdAt >= since }

    private fun given(room: LiveRoom, action: String?): List<GiftRecord> {
        val range = period(room, action)
        return Ledger.gifts.filter { it.roomId == room.id && it.createdAt in range }
    }

    /** Accounts with what they add up to, most first. */
    fun ranked(records: List<GiftRecord>, by: (GiftRecord) -> Account): List<Pair<Account, Int>> =
        records.groupBy(by).map { (account, list) -> account to list.sumOf { it.gold } }.sortedByDescending { it.second }

    /** The app's Rank JSON; [rank] is 1-based. */
    fun rank(account: Account, score: Int, rank: Int): Map<String, Any?> = linkedMapOf(
        "score" to score, "last_rank" to 0, "rank" to rank, "preview" to null, "user" to account.view(false),
        "description" to null, "first_blood" to null,
    )

    /** The room's favourite: everything given in it. */
    fun favorite(room: LiveRoom): Int = given(room).sumOf { it.gold }

    /** What [account] received in the room's broadcast since its charm was last cleared. */
    fun charm(room: LiveRoom, account: Account): Int {
        val since = maxOf(room.startedAt / 1000.0, room.charmCleared[account.id] ?: 0.0)
        return given(room, since).filter { it.to === account }.sumOf { it.gold }
    }

    /** The broadcast's top contributors, shown next to the online count. */
    fun topRanks(room: LiveRoom): List<Map<String, Any?>> =
        ranked(given(room, "round")) { it.from }.take(TOP_RANKS).mapIndexed { i, (a, score) -> rank(a, score, i + 1) }

    /** Hosts ranked by what they received in rooms today. */
    private fun dayHosts(): List<Pair<Account, Int>> {
        val range = period(null, "today")
        return ranked(Ledger.gifts.filter { it.roomId != null && it.createdAt in range }) { it.to }
    }

    /** The app's RoomHostRank JSON for the playing [host]. */
    fun hostRank(host: Account): Map<String, Any?> {
        val value = Ledger.amount(host, "host")
        return linkedMapOf(
            "host_level" to Wealth.levelOf(value), "host_value" to value,
            "rank" to dayHosts().indexOfFirst { it.first === host } + 1,
        )
    }

    /** The catalogue's cheapest gift. */
    fun cheapestGift(): Map<String, Any?> = Ledger.catalogueGifts().minByOrNull { (it["gold"] as Number).toInt() }!!

    /** The quick-gift button's gift: the cheapest, with whether [me] has given it in [room]. */
    fun minGift(room: LiveRoom, me: Account): Map<String, Any?> {
        val id = cheapestGift()["id"]
        return linkedMapOf("gift_id" to id, "is_send" to given(room).any { it.from === me && it.gift["id"] == id })
    }

    /** The first-recharge offer stands while the account has never recharged coins or diamonds. */
    fun firstPayOffered(account: Account): Boolean = !Ledger.recharged(account)

    /** The room privileges [account] has unlocked by its place in this month's contributors. */
    private fun unlocks(room: LiveRoom, account: Account): List<String> {
        val place = ranked(given(room, "month")) { it.from }.indexOfFirst { it.first === account } + 1
        if (place == 0) return emptyList()
        return HomeRoutes.catalogue().getAsJsonArray("room_privileges").map { it.asJsonObject }
            .filter { it.get("rank").asInt >= place }.map { it.get("key").asString }
    }

    fun unlocked(room: LiveRoom, account: Account, key: String): Boolean = key in unlocks(room, account)

    /** The card background [account] shows in [room]: the privilege's, while unlocked and turned on. */
    private fun cardBg(room: LiveRoom, account: Account): String? =
        HomeRoutes.catalogue().getAsJsonArray("room_privileges").map { it.asJsonObject }.first { it.get("key").asString == "card_bg" }
            .get("image").asString.takeIf { unlocked(room, account, "card_bg") && privilegeSettings(room, account)["card_bg"] == true }

    private fun privilegeSettings(room: LiveRoom, account: Account): LinkedHashMap<String, Any?> =
        privileges.getOrPut(account) { HashMap() }.getOrPut(room.id) {
            linkedMapOf("invisible" to false, "card_bg" to false, "diy_badge" to null, "unlocks" to null, "diy_in_review" to false)
        }.apply { put("unlocks", unlocks(room, account)) }

    /** [user]'s noble tier, unless hidden (直播设置) from others than [viewer]. */
    private fun lord(user: Account, viewer: Account?): Map<String, Any?>? = Nobles.level(user)
        .takeIf { it > 0 && (user === viewer || user.wealthSettings["hide_lord_level"] != true) }?.let { mapOf("level" to it, "ally" to false) }

    /** [user] as a room shows it to everyone (message senders, online users, PK ranks): with its noble tier and PK MVP. */
    fun roomUser(user: Account): Map<String, Any?> = LinkedHashMap(user.view(false)).apply {
        put("room_extra", linkedMapOf("lord" to lord(user, null), "pk_mvp" to RoomPKs.isMvp(user)))
    }

    /** Every catalogue gift with what [user] received of it (the app's DataActiveGift). */
    private fun wall(user: Account): List<Map<String, Any?>> = Ledger.catalogueGifts().map { GiftWall.active(user, it, null) }

    private fun lit(user: Account) = wall(user).filter { (it["count"] as Int) > 0 }

    /** Custom gifts [user] received, newest first. */
    fun customGifts(user: Account): List<GiftRecord> =
        Ledger.gifts.filter { it.to === user && it.gift["custom"] == true }.reversed()

    /** Users by how many catalogue gifts they have lit, most first. */
    private fun wallTops(): List<Pair<Account, Int>> =
        Store.accounts.values.map { it to lit(it).size }.filter { it.second > 0 }.sortedByDescending { it.second }

    fun register(s: StubServer) {
        s.route("GET", "gift/pandora/") { HomeRoutes.catalogueList("pandora_boxes") }
        s.route("GET", "gift/first_pay/") { c ->
            if (!firstPayOffered(c.me)) throw ApiError(400, CODE_BAD_PARAMS, "您已完成首充")
            HomeRoutes.catalogue().get("first_pay")
        }

        // One gift to each receiver: the sender's coins (or package) go to the receiver's income,
        // charm and the room's ranks, and every member sees it.
        s.route("POST", "room/{id}/send_gift/") { c ->
            val room = RoomRoutes.room(c.vars["id"])
            val me = c.actor
            if (room.host == null) throw ApiError(400, CODE_BAD_PARAMS, "主播不在直播中")
            val gift = catalogueGift(c.str("gift_id"))
            val count = c.str("count")?.toDoubleOrNull()?.toInt() ?: 1
            val ids = c.body.get("user_id")?.let { if (it.isJsonArray) it.asJsonArray.map { e -> e.asString } else listOf(it.asString) }
            val receivers = ids.orEmpty().map { account(it) }
            if (receivers.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请至少选择一个送礼麦位")
            if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val fromBox = c.str("from_box") == "true"
            val id = gift["id"] as String
            val mine = GiftBox.of(me).gifts
            if (fromBox && (mine[id] ?: 0) < count * receivers.size) throw ApiError(400, CODE_BAD_PARAMS, "背包中该礼物数量不足")
            if (!fromBox && Ledger.amount(me, Ledger.DIAMOND) < (gift["gold"] as Number).toInt() * count * receivers.size) {
                throw ApiError(400, Ledger.CODE_NEEDS_DIAMOND, "钻石不足，请先充值")
            }
            for (to in receivers) {
                Ledger.give(me, to, gift, count, room.id, fromBox = fromBox)
                val shown = LinkedHashMap(gift).apply {
                    put("count", count); put("from", me.view(false)); put("to", to.view(false)); put("auto_play", true)
                }
                RoomRoutes.send(room, RoomRoutes.message(room, "gift", "<b>${me.nickname}</b> 送给 ${to.nickname} ${gift["name"]}", me, to = to, gift = shown))
            }
            RoomRoutes.sendSession(room, "seat_list", "top_ranks", "favorite", "rank")
            RoomPKs.onGift(room)
            linkedMapOf("resend" to false, "msg" to null, "wallet" to LinkedHashMap(me.wallet), "messages" to null)
        }

        // The user card in a room, with the gift wall's summary and what the caller may do to the user.
        s.route("GET", "gift_wall/{user_id}/user_detail/") { c ->
            val user = account(c.vars["user_id"])
            val room = c.query["room_id"]?.let { id -> runCatching { RoomRoutes.room(id) }.getOrNull() }
            val lit = lit(user)
            val manage = room != null && RoomRoutes.canManage(room, c.me, user)
            val protected = room != null && unlocked(room, user, "mute_kick")
            LinkedHashMap(user.view(user === c.me)).apply {
                put("is_like", user.id in UserRoutes.relationsOf(c.me).follows)
                put("room_extra", linkedMapOf(
                    "wealth_value" to Ledger.amount(user, "wealth"),
                    "host_value" to Ledger.amount(user, "host").takeIf { user === c.me || user.wealthSettings["hide_host_level"] != true },
                    "gift_wall" to linkedMapOf("active_count" to lit.size, "list" to lit.take(4)),
                    "card_bg" to room?.let { cardBg(it, user) }, "seat_bg" to null,
                    "is_kicked" to (room != null && user.id in room.kicked),
                    "is_blocked" to (user.id in UserRoutes.relationsOf(c.me).blocks),
                    "disable_kick" to protected, "disable_mute" to protected,
                    "can_kick" to manage, "can_mute" to manage, "kick_duration" to "",
                    "lord" to lord(user, c.me), "avatar_border" to Wealth.propInUse(user, "avatar"),
                ))
            }
        }

        s.route("GET", "gift_wall/gift_wall_top_rank/") { c ->
            StubServer.pageOf(wallTops(), c.page()) { (user, count) ->
                linkedMapOf("user" to user.view(false), "count" to count, "custom_gifts" to customGifts(user).map { it.gift["icon"] })
            }
        }
        s.route("GET", "gift_wall/custom_gift_list/") { c ->
            val all = Ledger.gifts.filter { it.gift["custom"] == true }.reversed()
            StubServer.pageOf(all, c.page()) { linkedMapOf("user" to it.to.view(false), "icon" to it.gift["icon"], "name" to it.gift["name"]) }
        }
        s.route("GET", "gift_wall/{user_id}/custom_gift_wall/") { c ->
            val user = account(c.vars["user_id"])
            StubServer.pageOf(customGifts(user), c.page()) {
                linkedMapOf("active_user" to it.from.view(false), "gift" to it.gift, "created_at" to it.createdAt)
            }
        }
        s.route("GET", "gift_wall/{user_id}/gift_wall_info/") { c ->
            val user = account(c.vars["user_id"])
            val wall = wall(user)
            val (active, inactive) = wall.partition { (it["count"] as Int) > 0 }
            linkedMapOf(
                "info" to linkedMapOf(
                    "user" to user.view(false),
                    "rank" to wallTops().indexOfFirst { it.first === user }.let { if (it < 0) -1 else it + 1 },
                    "custom_gift" to StubServer.pageOf(customGifts(user).map { it.gift["icon"] }, 0) { it },
                ),
                "gold" to (inactive.isEmpty() && active.isNotEmpty()),
                "total_count" to wall.size, "active_count" to active.size,
                "active_list" to active, "deactivate_list" to inactive,
            )
        }

        s.route("GET", "room/{id}/all_online_users/") { c ->
            StubServer.pageOf(RoomRoutes.online(RoomRoutes.room(c.vars["id"])), c.page()) { roomUser(it) }
        }
        s.route("GET", "room/{id}/gift_record/") { c ->
            val room = RoomRoutes.room(c.vars["id"])
            StubServer.pageOf(given(room, "round").reversed(), c.page()) {
                linkedMapOf("name" to it.gift["name"], "score" to it.gold, "count" to it.count, "user" to it.from.view(false))
            }
        }

        // Fixed paths before rank/room/{room_id}/{type}/, which would take them for a type.
        // The host's place among today's hosts.
        s.route("GET", "rank/room/{id}/favorite/") { c ->
            RoomRoutes.room(c.vars["id"])
            val user = account(c.query["user_id"])
            val hosts = dayHosts()
            val place = hosts.indexOfFirst { it.first === user }
            rank(user, hosts.getOrNull(place)?.second ?: 0, place + 1)
        }
        s.route("GET", "rank/room/{id}/my_contribute/") { c ->
            val contributors = ranked(given(RoomRoutes.room(c.vars["id"]), c.query["action"])) { it.from }
            val place = contributors.indexOfFirst { it.first === c.actor }
            rank(c.actor, contributors.getOrNull(place)?.second ?: 0, place + 1)
        }
        // Contributors (new_contribute, contribute) or receivers (charm) of the room in the action's period.
        s.route("GET", "rank/room/{room_id}/{type}/") { c ->
            val records = given(RoomRoutes.room(c.vars["room_id"]), c.query["action"])
            val list = if (c.vars["type"] == "charm") ranked(records) { it.to } else ranked(records) { it.from }
            val place = list.indexOfFirst { it.first === c.actor }
            LinkedHashMap(StubServer.pageOf(list, c.page()) { (a, score) -> rank(a, score, list.indexOfFirst { it.first === a } + 1) }).apply {
                put("my_rank", linkedMapOf(
                    "rank" to if (place < 0) -1 else place + 1, "score" to (list.getOrNull(place)?.second ?: 0),
                    "info" to null, "user" to c.actor.view(false),
                ))
            }
        }
        s.route("GET", "rank/account/{user_id}/reward/") { c ->
            val user = account(c.vars["user_id"])
            val list = ranked(Ledger.gifts.filter { it.to === user }) { it.from }
            StubServer.pageOf(list, c.page()) { (a, score) -> rank(a, score, list.indexOfFirst { it.first === a } + 1) }
        }

        s.route("GET", "wealth/room_privileges/") { c -> privilegeSettings(RoomRoutes.room(c.query["room_id"]), c.me) }
        s.route("PUT", "wealth/room_privileges/") { c ->
            val room = RoomRoutes.room(c.str("room_id"))
            val settings = privilegeSettings(room, c.me)
            c.body.get("invisible")?.let { settings["invisible"] = it.asBoolean }
            c.body.get("card_bg")?.let {
                if (!unlocked(room, c.me, "card_bg")) throw ApiError(403, 403, "尚未解锁该特权")
                settings["card_bg"] = it.asBoolean
            }
            c.str("diy_badge")?.let {
                if (!unlocked(room, c.me, "diy_badge")) throw ApiError(403, 403, "尚未解锁该特权")
                if (it.length > 4) throw ApiError(400, CODE_BAD_PARAMS, "最大不能超过4个字")
                settings["diy_badge"] = it
            }
            settings
        }

        // The caller's own room: time on air, visits, new fans and what it was given.
        s.route("GET", "wealth/my_live/") { c ->
            val me = c.me
            val room = RoomRoutes.roomOfOwner(me)
            val today = startOf(Calendar.DAY_OF_MONTH)
            val seconds = (room?.liveSeconds ?: 0L) + (room?.takeIf { it.host != null }?.let { (System.currentTimeMillis() - it.startedAt) / 1000 } ?: 0L)
            val received = room?.let { r -> given(r).filter { it.to === me } }.orEmpty()
            linkedMapOf(
                "duration" to "${seconds / 3600}小时${seconds % 3600 / 60}分钟",
                "total_view_count" to (room?.visits?.size ?: 0),
                "today_view_count" to (room?.visits?.count { it >= today } ?: 0),
                "today_fans" to ContentRoutes.notificationsOf(me).count { it["type"] == "fans" && (it["created_at"] as Double) >= today },
                "today_favorite" to received.filter { it.createdAt >= today }.sumOf { it.gold },
                "total_favorite" to received.sumOf { it.gold },
            )
        }
    }
}
