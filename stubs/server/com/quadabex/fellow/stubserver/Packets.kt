// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: red packets. A
// packet takes the sender's diamonds (a gift packet: the gifts' worth in diamonds; a money packet:
// coins), goes out as an IM message with its "red_packet" extension, and is split among those who
// open it; what is left when it expires goes back to the sender. Packets are kept by where they were
// sent (obj_from: a user, a group or a live room, and obj_id).
package com.quadabex.fellow.stubserver

import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

/** One share taken from a packet. */
internal class PacketAward(val user: Account, val amount: Int) {
    val createdAt = System.currentTimeMillis() / 1000.0
}

internal class RedPacket(
    val id: String,
    val sender: Account,
    val type: Int,
    val from: Int,
    val objId: String,
    val totalCount: Int,
    val total: Int,
    val gift: Map<String, Any?>?,
    val msg: String,
    val coinType: Int,
) {
    val createdAt = System.currentTimeMillis() / 1000.0
    // The shares still to be taken, each an amount of the packet's kind (diamonds, coins or gifts).
    val shares = ArrayList<Int>()
    val awards = ArrayList<PacketAward>()
    var expired = false
    // A room bag's task (EnumPacketTask), its keyword, when it is drawn, who joined it and who sent
    // its keyword in the room.
    var task = 0
    var keyword: String? = null
    var drawAt = 0.0
    var drawn = false
    val joined = LinkedHashSet<Account>()
    val keywordSent = HashSet<Account>()
    // Sent from the global packet item (Wealth.kt).
    var global = false
}

internal object Packets {

    // EnumPacketType, EnumPacketFrom, EnumPacketStatus and EnumPacketCoinType values.
    const val TYPE_COIN = 0
    const val TYPE_GIFT = 1
    const val TYPE_MONEY = 2
    const val FROM_LIVE = 1
    const val FROM_GROUP = 2
    const val FROM_USER = 3
    private const val STATUS_WAITING = 1
    private const val STATUS_SUCCESS = 2
    private const val STATUS_EXPIRE = 3
    private const val COIN_EQUAL = 0
    private const val TASK_FOLLOW = 1
    private const val TASK_MESSAGE = 4
    // Seconds from sending a room bag to its draw.
    private const val DRAW_SECONDS = 10

    private const val LIFETIME_SECONDS = 72 * 3600
    private val TITLES = mapOf(TYPE_COIN to "钻石", TYPE_GIFT to "礼物", TYPE_MONEY to "比伴币")

    private val packets = LinkedHashMap<String, RedPacket>()
    private var nextId = 1

    fun clear() {
        packets.clear()
    }

    private fun int(c: Call, key: String) = c.str(key)?.toDoubleOrNull()?.toInt() ?: 0

    /** The wallet field a packet of [type] is paid from, and its unit in that field. */
    private fun purse(type: Int) = if (type == TYPE_MONEY) Ledger.BALANCE to 100 else Ledger.DIAMOND to 1

    /**
     * Makes a packet of [c]'s body: type, total_count, total_coin / total_money / gift_id, msg,
     * coin_type, obj_from, obj_id; a room bag's task and task_kw, and use_gift_box for gifts from
     * the sender's package.
     */
    fun create(c: Call): RedPacket {
        val type = int(c, "type")
        if (type !in TITLES) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        val count = int(c, "total_count")
        val gift = if (type == TYPE_GIFT) Ledger.gift(c.str("gift_id")) else null
        val total = when (type) {
            TYPE_GIFT -> count
            TYPE_MONEY -> int(c, "total_money")
            else -> int(c, "total_coin")
        }
        val objId = c.str("obj_id") ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        val keyword = c.body.get("task_kw")?.takeIf { it.isJsonObject }?.asJsonObject?.get("msg")?.asString
        val from = int(c, "obj_from")
        // A room's bag is sent as the caller acts in the room (their mystery identity in use).
        return make(if (from == FROM_LIVE) c.actor else c.me, type, from, objId, total, gift, c.str("msg"), int(c, "coin_type"), count = count,
            task = int(c, "task"), keyword = keyword, fromBox = c.str("use_gift_box") == "true")
    }

    /**
     * [me] sends a packet of [type] worth [total] (diamonds, coins, or [gift]s) to [objId] of
     * [from], in [count] shares (one for a user). Unless already [paid] (by an item), its worth is
     * taken from the sender's wallet (or, [fromBox], the gifts from their package). A packet for a
     * user goes into their chat; one in a room is told to the room, with [task] and [keyword].
     */
    fun make(me: Account, type: Int, from: Int, objId: String, total: Int, gift: Map<String, Any?>?, msg: String?, coinType: Int,
             count: Int = total, paid: Boolean = false, task: Int = TASK_FOLLOW, keyword: String? = null, fromBox: Boolean = false): RedPacket {
        if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请输入红包个数")
        val target = if (from == FROM_USER) Store.accounts[objId] ?: throw notFound() else null
        val room = if (from == FROM_LIVE) RoomRoutes.room(objId) else null
        if (target === me) throw ApiError(400, CODE_BAD_PARAMS, "不能给自己发红包")
        val group = if (from == FROM_GROUP) member(objId, me) else null
        if (total < 1) throw ApiError(400, CODE_BAD_PARAMS, if (type == TYPE_MONEY) "请输入比伴币" else "请输入钻石数")
        val shareCount = if (from == FROM_USER) 1 else count
        if (total < shareCount) throw ApiError(400, CODE_BAD_PARAMS, "单个红包金额不能少于1")
        val packet = RedPacket("rp" + (nextId++), me, type, from, objId, count, total, gift, msg?.takeIf { it.isNotBlank() } ?: "恭喜发财", coinType)
        val title = TITLES.getValue(type)
        if (!paid && fromBox && gift != null) {
            GiftBox.take(me, gift, total)
        } else if (!paid) {
            val (field, unit) = purse(type)
            val cost = if (type == TYPE_GIFT) worth(packet, total) else total * unit
            // Diamond packets count for no wealth; gift packets do.
            Ledger.change(me, field, -cost, "发出${title}红包", target?.let { "发给${it.nickname}" } ?: "", wealth = type != TYPE_COIN)
        }
        packet.shares.addAll(split(total, shareCount, coinType))
        packets[packet.id] = packet
        // Sent into the user's chat or the group's IM team as the sender.
        val session = target?.imId ?: group?.tid
        if (session != null) {
            val message = MessageBuilder.createTextMessage(session, if (group != null) SessionTypeEnum.Team else SessionTypeEnum.P2P, "[${title}红包]${packet.msg}")
            val ext = hashMapOf<String, Any>("red_packet" to hashMapOf("id" to packet.id, "msg" to packet.msg, "name" to "${title}红包"),
                "from_user" to ChatRoutes.nimUser(me))
            group?.let { ext["group"] = hashMapOf("id" to it.id, "name" to it.name, "avatar" to it.avatar.orEmpty()) }
            message.remoteExtension = ext
            LocalIm.sendAs(me.imId, message)
        }
        if (room != null) {
            packet.task = if (task == TASK_MESSAGE) TASK_MESSAGE else TASK_FOLLOW
            packet.keyword = if (packet.task == TASK_MESSAGE) keyword?.trim()?.takeIf { it.isNotEmpty() } ?: "我爱主播" else null
            packet.drawAt = packet.createdAt + DRAW_SECONDS
            tell(room, RoomRoutes.message(room, "system", "${me.nickname}发出了一个${title}红包，${DRAW_SECONDS}秒后开奖", me))
        }
        return packet
    }

    /** Tells [room] a red bag [message], on which its members load the room's bags again. */
    private fun tell(room: LiveRoom, message: Map<String, Any?>) {
        (message as MutableMap<String, Any?>)["tags"] = listOf("red_packet")
        RoomRoutes.send(room, message)
    }

    /** The room's red bags still to be drawn, oldest first; those whose time has come are drawn now. */
    private fun roomBags(room: LiveRoom): List<RedPacket> {
        val bags = packets.values.filter { it.from == FROM_LIVE && it.objId == room.id }
        bags.forEach { draw(it) }
        return bags.filter { !it.drawn }
    }

    /**
     * Draws a room bag once its time has come: its shares go to those who joined, in random order,
     * and those nobody could take go back to the sender. The room is told, with a link to the results.
     */
    private fun draw(packet: RedPacket) {
        if (packet.drawn || System.currentTimeMillis() / 1000.0 < packet.drawAt) return
        packet.drawn = true
        for (user in packet.joined.shuffled(StubServer.random)) {
            if (packet.shares.isEmpty()) break
            open(packet, user)
        }
        giveBack(packet)
        val room = runCatching { RoomRoutes.room(packet.objId) }.getOrNull() ?: return
        val text = "${packet.sender.nickname}的${TITLES.getValue(packet.type)}红包已开奖，点击查看获奖名单"
        val message = RoomRoutes.message(room, "link", text, null) as MutableMap<String, Any?>
        // A link message shows its subtitle.
        message["subtitle"] = text
        message["deeplink"] = "taowo://redAwardList/?id=${packet.id}"
        tell(room, message)
    }

    /** Whether [me] has done [packet]'s task: follows the room's host, or sent the keyword in the room. */
    private fun taskDone(packet: RedPacket, me: Account): Boolean = when (packet.task) {
        TASK_MESSAGE -> me in packet.keywordSent
        else -> runCatching { RoomRoutes.room(packet.objId).owner.id in UserRoutes.relationsOf(me).follows }.getOrDefault(false)
    }

    /** A text [me] sent in [room]: the keyword of the room's bags not yet drawn joins [me] to them. */
    fun onRoomText(room: LiveRoom, me: Account, text: String) {
        packets.values.filter { it.from == FROM_LIVE && it.objId == room.id && it.keyword == text.trim() }
            .onEach { draw(it) }.filter { !it.drawn }
            .forEach { it.keywordSent.add(me); it.joined.add(me) }
    }

    /**
     * [me] joins room bag [packet], once its task is done; with [quick] the task is done for them
     * (the host followed, or the keyword sent in the room as theirs).
     */
    private fun join(packet: RedPacket, me: Account, quick: Boolean) {
        if (packet.from != FROM_LIVE) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        draw(packet)
        if (packet.drawn) throw ApiError(400, CODE_BAD_PARAMS, "红包已开奖")
        val room = RoomRoutes.room(packet.objId)
        if (!taskDone(packet, me)) {
            if (!quick) throw ApiError(400, CODE_BAD_PARAMS, if (packet.task == TASK_MESSAGE) "请先发送口令" else "请先关注主播")
            if (packet.task == TASK_MESSAGE) {
                RoomRoutes.send(room, RoomRoutes.message(room, "text", packet.keyword!!, me))
                packet.keywordSent.add(me)
            } else if (room.owner !== me && UserRoutes.relationsOf(me).follows.add(room.owner.id)) {
                me.likeCount++
                room.owner.fansCount++
                ContentRoutes.notify(room.owner, "fans", me, "关注了你", "taowo://user/${me.id}/")
            }
        }
        packet.joined.add(me)
    }

    /** The group [id], of which [me] must be a member. */
    private fun member(id: String, me: Account): StoredGroup {
        val group = GroupRoutes.find(id) ?: throw notFound()
        if (me.id !in group.members) throw ApiError(403, 403, "你不是该群成员")
        return group
    }

    /** [total] in [count] shares of at least 1: equal (the rest to the first) or at random. */
    private fun split(total: Int, count: Int, coinType: Int): List<Int> {
        if (coinType == COIN_EQUAL || count == 1) return List(count) { total / count + if (it == 0) total % count else 0 }
        val cuts = (1 until total).shuffled(StubServer.random).take(count - 1).sorted()
        return (listOf(0) + cuts + total).zipWithNext { a, b -> b - a }
    }

    fun packet(id: String?): RedPacket = packets[id]?.also { expire(it); if (it.from == FROM_LIVE) draw(it) } ?: throw notFound()

    /** Past its lifetime a packet ends, and the shares nobody took go back to the sender. */
    private fun expire(packet: RedPacket) {
        if (packet.expired || System.currentTimeMillis() / 1000.0 < packet.createdAt + LIFETIME_SECONDS) return
        packet.expired = true
        giveBack(packet)
    }

    /** The shares nobody took go back to the sender. */
    private fun giveBack(packet: RedPacket) {
        val rest = packet.shares.sum()
        packet.shares.clear()
        if (rest == 0) return
        val title = TITLES.getValue(packet.type)
        if (packet.type == TYPE_GIFT) {
            GiftBox.add(packet.sender, packet.gift!!, rest)
        } else {
            val (field, unit) = purse(packet.type)
            Ledger.change(packet.sender, field, rest * unit, "${title}红包退回")
        }
    }

    private fun status(packet: RedPacket) = when {
        packet.expired -> STATUS_EXPIRE
        packet.from == FROM_LIVE -> if (packet.drawn) STATUS_SUCCESS else STATUS_WAITING
        packet.shares.isEmpty() -> STATUS_SUCCESS
        else -> STATUS_WAITING
    }

    /** [me] takes a share of [packet], which goes into their wallet (or gift box). */
    fun open(packet: RedPacket, me: Account): PacketAward {
        if (packet.expired) throw ApiError(400, CODE_BAD_PARAMS, "红包已过期")
        if (packet.awards.any { it.user === me }) throw ApiError(400, CODE_BAD_PARAMS, "你已经领过这个红包了")
        if (packet.from == FROM_USER && packet.objId != me.id) throw ApiError(403, 403, "这不是发给你的红包")
        if (packet.from == FROM_GROUP) member(packet.objId, me)
        if (packet.shares.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "红包已经被抢光了")
        val amount = packet.shares.removeAt(0)
        val title = TITLES.getValue(packet.type)
        if (packet.type == TYPE_GIFT) {
            GiftBox.add(me, packet.gift!!, amount)
        } else {
            val (field, unit) = purse(packet.type)
            Ledger.change(me, field, amount * unit, "领取${title}红包", "来自${packet.sender.nickname}")
        }
        return PacketAward(me, amount).also { packet.awards.add(it) }
    }

    /** [amount] of what [packet] holds, e.g. "30钻石" or "玫瑰x2". */
    private fun describe(packet: RedPacket, amount: Int) = when (packet.type) {
        TYPE_GIFT -> "${packet.gift?.get("name")}x$amount"
        TYPE_MONEY -> "${amount}比伴币"
        else -> "${amount}钻石"
    }

    private fun worth(packet: RedPacket, amount: Int) =
        if (packet.type == TYPE_GIFT) amount * ((packet.gift?.get("gold") as? Number)?.toInt() ?: 0) else amount

    /** The app's DataPacket JSON as [me] sees it; with [award], the awards too. */
    fun view(packet: RedPacket, me: Account, award: Boolean = false): Map<String, Any?> = linkedMapOf(
        "id" to packet.id,
        "type" to packet.type,
        "name" to "${TITLES.getValue(packet.type)}红包",
        "total_count" to packet.totalCount,
        "total_coin" to if (packet.type == TYPE_MONEY) 0 else worth(packet, packet.total),
        "total_money" to if (packet.type == TYPE_MONEY) packet.total else 0,
        "task" to packet.task,
        "user" to packet.sender.view(packet.sender === me),
        "status" to status(packet),
        "countdown" to if (packet.from == FROM_LIVE && !packet.drawn) maxOf(0, (packet.drawAt - System.currentTimeMillis() / 1000.0).toInt()) else 0,
        "task_status" to (packet.from != FROM_LIVE || taskDone(packet, me)),
        "is_join" to (packet.awards.any { it.user === me } || me in packet.joined),
        "join_count" to if (packet.from == FROM_LIVE) packet.joined.size else packet.awards.size,
        "task_kw" to packet.keyword?.let { mapOf("msg" to it) },
        "coin_type" to packet.coinType,
        "obj_id" to packet.objId,
        "obj_from" to packet.from,
        "icon" to packet.gift?.get("icon"),
        "msg" to packet.msg,
        "global_type" to packet.global,
        "award_list" to if (award) awards(packet, me, 0) else null,
    )

    /** The app's DataPacketAward: one page of who took what, and [me]'s own share. */
    fun awards(packet: RedPacket, me: Account, start: Int): Map<String, Any?> {
        val mine = packet.awards.firstOrNull { it.user === me }
        val best = packet.awards.maxOfOrNull { it.amount }
        val page = StubServer.pageOf(packet.awards, start) { a ->
            linkedMapOf(
                "id" to "${packet.id}-${a.user.id}",
                "user" to a.user.view(a.user === me),
                "icon" to (packet.gift?.get("icon") ?: ""),
                "subtitle" to "领取了${describe(packet, a.amount)}",
                "created_at" to a.createdAt,
                "is_luck" to (packet.coinType != COIN_EQUAL && packet.shares.isEmpty() && packet.awards.size > 1 && a.amount == best),
                "gift_coin" to if (packet.type == TYPE_GIFT) worth(packet, a.amount) else 0,
                "coin" to if (packet.type == TYPE_COIN) a.amount else 0,
                "money" to if (packet.type == TYPE_MONEY) a.amount else 0,
            )
        }
        return LinkedHashMap(page).apply {
            put("info", linkedMapOf(
                "is_join" to (mine != null || me in packet.joined),
                "award_name" to (mine?.let { describe(packet, it.amount) } ?: ""),
                "award_coin" to if (mine != null && packet.type != TYPE_MONEY) worth(packet, mine.amount) else 0,
                "award_money" to if (mine != null && packet.type == TYPE_MONEY) mine.amount else 0,
                "deadline" to (if (packet.from == FROM_LIVE) packet.drawAt else packet.createdAt + LIFETIME_SECONDS).toInt(),
                "is_expired" to packet.expired,
            ))
            put("total_coin", if (packet.type == TYPE_MONEY) 0 else worth(packet, packet.total))
            put("total_money", if (packet.type == TYPE_MONEY) packet.total else 0)
        }
    }

    /** Who takes part in [packet]: in a room, the caller's mystery identity in use. */
    private fun member(c: Call, packet: RedPacket) = if (packet.from == FROM_LIVE) c.actor else c.me

    fun register(s: StubServer) {
        s.route("POST", "redpacket/") { c -> create(c).let { view(it, member(c, it)) } }
        // The room's red bags still to be drawn.
        s.route("GET", "redpacket/") { c ->
            StubServer.pageOf(roomBags(RoomRoutes.room(c.query["room_id"])), 0) { view(it, c.actor) }
        }
        s.route("GET", "room/{id}/redpacket/") { c ->
            RoomRoutes.room(c.vars["id"])
            HomeRoutes.catalogue().get("red_bag_config")
        }

        // The packets the caller sent and took, newest first.
        s.route("GET", "redpacket/record/") { c ->
            val records = ArrayList<Pair<Double, Map<String, Any?>>>()
            for (p in packets.values) {
                val title = TITLES.getValue(p.type)
                if ((p.sender.owner ?: p.sender) === c.me) records.add(p.createdAt to record(p, "发出${title}红包", p.createdAt, "-${describe(p, p.total)}"))
                p.awards.filter { (it.user.owner ?: it.user) === c.me }.forEach {
                    records.add(it.createdAt to record(p, "领取${p.sender.nickname}的${title}红包", it.createdAt, "+${describe(p, it.amount)}"))
                }
            }
            StubServer.pageOf(records.sortedByDescending { it.first }.map { it.second }, c.page()) { it }
        }

        s.route("GET", "redpacket/{id}/") { c -> packet(c.vars["id"]).let { view(it, member(c, it), c.query["award"] == "true") } }

        s.route("POST", "redpacket/{id}/open/") { c ->
            val packet = packet(c.vars["id"])
            if (packet.from == FROM_LIVE) throw ApiError(400, CODE_BAD_PARAMS, "请在直播间参与红包")
            open(packet, c.me)
            awards(packet, c.me, 0)
        }

        s.route("POST", "redpacket/{id}/join/") { c ->
            val packet = packet(c.vars["id"])
            join(packet, c.actor, c.body.get("quick")?.takeIf { it.isJsonPrimitive }?.asBoolean == true)
            view(packet, c.actor)
        }

        s.route("GET", "redpacket/{id}/award_list/") { c -> packet(c.vars["id"]).let { awards(it, member(c, it), c.page()) } }
    }

    private fun record(p: RedPacket, name: String, at: Double, subtitle: String) = linkedMapOf(
        "id" to "${p.id}-$at", "icon" to (p.gift?.get("icon") ?: p.sender.avatar ?: ""), "name" to name,
        "created_at" to at, "subtitle" to subtitle, "red_packet_id" to p.id,
    )
}
