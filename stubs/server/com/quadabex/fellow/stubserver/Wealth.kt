// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: wealth (levels from
// the coins spent, the items a level brings), the gift box (package) of gifts and items, the shout
// card (broadcast as the universal notification through the IM stand-in), the global packet item
// (announced in the room it is sent in), the mounts and props a wealth level unlocks, and the rules
// pages.
package com.quadabex.fellow.stubserver

import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.msg.model.CustomNotification
import java.util.WeakHashMap

/** One item in an account's gift box, made from a catalogue "wealth_items" entry. */
internal class BoxItem(val id: String, val owner: Account, val kind: Map<String, Any?>) {
    var msg = ""
    // 0 not submitted, 2 passed; the app reads 1 and 3 as waiting and refused.
    var status = 0
    val itemType get() = (kind["item_type"] as Number).toInt()
}

/** What each account holds beyond its wallet. */
internal class Holdings {
    val gifts = LinkedHashMap<String, Int>()
    val items = ArrayList<BoxItem>()
    // Wealth levels whose items were given.
    var grantedLevel = 0
    // Prop kind (mount, avatar, entrance) to the id in use.
    val inUse = HashMap<String, String>()
}

internal object GiftBox {

    // api/ServerCode.NEEDS_PACKAGE: the gift box holds too few of a gift.
    private const val CODE_NEEDS_PACKAGE = 5000

    private val holdings = WeakHashMap<Account, Holdings>()

    fun of(account: Account): Holdings = holdings.getOrPut(account.owner ?: account) { Holdings() }

    /** Puts [count] of catalogue [gift] in [account]'s gift box. */
    fun add(account: Account, gift: Map<String, Any?>, count: Int) {
        val gifts = of(account).gifts
        val id = gift["id"] as String
        gifts[id] = (gifts[id] ?: 0) + count
    }

    /** Takes [count] of [gift] from [account]'s gift box; NEEDS_PACKAGE when it holds fewer. */
    fun take(account: Account, gift: Map<String, Any?>, count: Int) {
        val gifts = of(account).gifts
        val id = gift["id"] as String
        val left = (gifts[id] ?: 0) - count
        if (left < 0) throw ApiError(400, CODE_NEEDS_PACKAGE, "背包中该礼物数量不足")
        gifts[id] = left
    }

    fun clear() = holdings.clear()

    /** The box as the gift panel's Gift list: gifts with their counts, then the items. */
    fun view(account: Account): List<Map<String, Any?>> {
        val h = of(account)
        val gifts = h.gifts.filter { it.value > 0 }.map { (id, count) -> LinkedHashMap(RoomGiftRoutes.catalogueGift(id)).apply { put("count", count) } }
        val items = h.items.groupBy { it.kind["id"] }.map { (_, same) ->
            val item = same.first()
            linkedMapOf(
                "id" to item.id, "name" to item.kind["name"], "icon" to item.kind["icon"], "gold" to 0, "count" to same.size,
                "item" to linkedMapOf(
                    "id" to item.id, "item_type" to item.itemType, "desc" to item.kind["desc"],
                    "card_type" to item.kind["card_type"], "info" to item.kind["desc"], "expire_at" to null, "prompt" to true,
                ),
            )
        }
        return gifts + items
    }
}

internal object Wealth {

    private const val ITEM_SHOUT = 1
    private const val ITEM_PACKET = 2
    private const val STATUS_PASSED = 2
    private val PROP_KINDS = listOf("mount", "avatar", "entrance")

    private var nextId = 1

    fun level(account: Account): Int = levelOf(Ledger.amount(account, "wealth"))

    /**
     * The level of a wealth (or a host's) [value]: Lv.1 from the first point, Lv.2 from 10, each
     * level after at twice the one before.
     */
    fun levelOf(value: Int): Int {
        if (value <= 0) return 0
        var level = 1
        var next = 10
        while (value >= next) {
            level++
            next *= 2
        }
        return level
    }

    /**
     * The account's badges with its wealth level as "wealth_<level>" and its host level (as the
     * room's rank computes it) as "host_<level>".
     */
    fun badges(account: Account): ArrayList<String> = ArrayList(account.badges.filter { !it.startsWith("wealth_") }).apply {
        level(account).takeIf { it > 0 }?.let { add("wealth_$it") }
        levelOf(Ledger.amount(account, "host")).takeIf { it > 0 }?.let { add("host_$it") }
    }

    private fun catalogue(key: String): List<Map<String, Any?>> = HomeRoutes.catalogueItems(key)

    private fun need(entry: Map<String, Any?>) = (entry["level"] as Number).toInt()

    /** After wealth grew: the items of each level reached for the first time go into the gift box. */
    fun onWealth(account: Account) {
        val h = GiftBox.of(account)
        val level = level(account)
        if (level <= h.grantedLevel) return
        for (kind in catalogue("wealth_items").filter { need(it) in (h.grantedLevel + 1)..level }) {
            h.items.add(BoxItem("it" + (nextId++), account, kind))
        }
        h.grantedLevel = level
    }

    private fun item(c: Call, id: String?, type: Int): BoxItem =
        GiftBox.of(c.me).items.firstOrNull { it.id == id && it.itemType == type } ?: throw notFound()

    private fun statusText(item: BoxItem) = if (item.status == STATUS_PASSED) "审核通过" else "请先填写内容并提交审核"

    /** The app's DataShoutCard of [item]. */
    private fun shoutView(item: BoxItem, successMsg: String? = null): Map<String, Any?> {
        val level = level(item.owner)
        val text = item.msg.ifEmpty { item.kind["desc"] as String }
        return linkedMapOf(
            "id" to item.id, "demo_text" to "${item.owner.nickname}：$text", "demo_level" to level,
            "demo_desc" to "喊话将以财富Lv.$level 的身份在全站展示", "msg" to item.msg, "item_type" to item.itemType,
            "count" to GiftBox.of(item.owner).items.count { it.kind["id"] == item.kind["id"] },
            "success_msg" to successMsg, "status" to item.status, "status_txt" to statusText(item), "icon" to item.kind["icon"],
        )
    }

    /** Checks and keeps the message of [item]; a passed message may be used. */
    private fun submit(item: BoxItem, msg: String?) {
        val text = msg?.trim().orEmpty()
        if (text.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
        if (text.length > 30) throw ApiError(400, CODE_BAD_PARAMS, "内容不能超过30个字")
        item.msg = text
        item.status = STATUS_PASSED
    }

    /** Uses [item]: it leaves the gift box. */
    private fun use(item: BoxItem) {
        if (item.status != STATUS_PASSED) throw ApiError(400, CODE_BAD_PARAMS, "请先提交内容审核")
        GiftBox.of(item.owner).items.remove(item)
    }

    /** A shout goes to everyone online as the universal notification the app shows. */
    private fun shout(item: BoxItem) {
        val now = System.currentTimeMillis() / 1000
        val push = linkedMapOf(
            "title" to "喊话", "content" to item.msg, "link" to null, "push_type" to "shout_card",
            "shout_card" to linkedMapOf("content" to item.msg, "wealth_level" to level(item.owner)),
            "universal" to linkedMapOf(
                "id" to "shout-${item.id}", "expire" to now + 300, "scope" to "all",
                "float_msg" to linkedMapOf("msg" to item.msg, "title" to item.owner.nickname, "link" to null,
                    "thumb" to item.owner.avatar, "user" to item.owner.view(false), "type" to 0),
            ),
        )
        val notification = CustomNotification()
        notification.fromAccount = item.owner.imId
        notification.content = StubServer.gson.toJson(push)
        notification.time = now * 1000
        LocalIm.notifyCustom(notification)
    }

    /** Every member of [room] sees [packet] as a red-bag message linking to it, which makes the room reload its red bags. */
    @Suppress("UNCHECKED_CAST")
    private fun announce(room: LiveRoom, packet: RedPacket) {
        val text = "<b>${packet.sender.nickname}</b> 发出了全站红包：${packet.msg}"
        val message = RoomRoutes.message(room, "link", text, packet.sender) as MutableMap<String, Any?>
        message.putAll(mapOf("subtitle" to text, "icon" to packet.gift?.get("icon"), "deeplink" to "taowo://redPacket/?id=${packet.id}",
            "tags" to listOf("red_packet")))
        RoomRoutes.send(room, message)
    }

    @Suppress("UNCHECKED_CAST")
    private fun packetGifts(item: BoxItem): List<Map<String, Any?>> = (item.kind["gifts"] as List<Map<String, Any?>>).map {
        linkedMapOf("id" to it["id"], "count" to (it["count"] as Number).toInt(), "icon" to Ledger.gift(it["id"] as String)["icon"])
    }

    /** The icon of the prop of [kind] (mount, avatar, entrance) that [account] uses, if any. */
    fun propInUse(account: Account, kind: String): String? =
        GiftBox.of(account).inUse[kind]?.let { id -> catalogue("wealth_props").firstOrNull { it["id"] == id }?.get("icon") as String? }

    private fun props(me: Account): Map<String, Any?> {
        val level = level(me)
        val inUse = GiftBox.of(me).inUse
        return PROP_KINDS.associateWith { kind ->
            catalogue("wealth_props").filter { it["kind"] == kind }.map {
                val has = level >= need(it)
                linkedMapOf(
                    "id" to it["id"], "name" to it["name"], "is_use" to (inUse[kind] == it["id"]), "icon" to it["icon"],
                    "has_txt" to if (has) "已拥有" else "财富Lv.${need(it)}解锁", "is_has" to has, "type" to PROP_KINDS.indexOf(kind),
                )
            }
        }
    }

    /** Puts on ([use]) or takes off prop [id]; only an unlocked one can be put on. */
    private fun useProp(me: Account, id: String?, use: Boolean) {
        val prop = catalogue("wealth_props").firstOrNull { it["id"] == id } ?: throw notFound()
        val kind = prop["kind"] as String
        val inUse = GiftBox.of(me).inUse
        if (!use) {
            if (inUse[kind] == id) inUse.remove(kind)
            return
        }
        if (level(me) < need(prop)) throw ApiError(400, CODE_BAD_PARAMS, "暂未解锁")
        inUse[kind] = id!!
    }

    fun register(s: StubServer) {
        s.route("GET", "gift/box/") { c -> StubServer.pageOf(if (c.query["compose"] == "1") Lucky.composable(c.me) else GiftBox.view(c.me), 0) { it } }

        s.route("GET", "gift_wall/rules/") { c ->
            val rules = HomeRoutes.catalogue().getAsJsonObject("wealth_rules").getAsJsonArray(c.query["type"].orEmpty())
                ?: throw notFound()
            StubServer.pageOf(rules.map { it.asString }, 0) { it }
        }

        s.route("GET", "wealth/props/") { c -> props(c.me) }
        s.route("POST", "wealth/use_props/") { c -> useProp(c.me, c.str("props_id"), c.bool("use")); props(c.me) }
        s.route("POST", "wealth/mount_drive/") { c ->
            useProp(c.me, c.str("mount_id"), c.bool("drive"))
            StubServer.pageOf(props(c.me)["mount"] as List<*>, 0) { it }
        }

        s.route("GET", "wealth/shout_card/") { c -> shoutView(item(c, c.query["item_id"], ITEM_SHOUT)) }
        s.route("POST", "wealth/shout_card/") { c ->
            val item = item(c, c.str("item_id"), ITEM_SHOUT)
            submit(item, c.str("msg"))
            shoutView(item, "提交成功，审核已通过")
        }
        s.route("POST", "wealth/card_use/") { c ->
            val item = item(c, c.str("item_id"), c.str("item_type")?.toDoubleOrNull()?.toInt() ?: ITEM_SHOUT)
            if (item.itemType != ITEM_SHOUT) throw ApiError(400, CODE_BAD_PARAMS, "请升级到新版本后使用")
            use(item)
            shout(item)
            mapOf("info" to "喊话已发出")
        }

        s.route("GET", "wealth/{item_id}/item_packet/") { c ->
            val item = item(c, c.vars["item_id"], ITEM_PACKET)
            linkedMapOf("msg" to item.msg, "status" to item.status, "status_txt" to statusText(item), "gift_list" to packetGifts(item))
        }
        // With action "send" the packet goes out in the room named; else its message is submitted.
        s.route("POST", "wealth/{item_id}/item_packet/") { c ->
            val item = item(c, c.vars["item_id"], ITEM_PACKET)
            if (c.str("action") == "send") {
                val roomId = c.str("room_id").orEmpty()
                if (roomId.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请在直播间内发送全站红包")
                val room = RoomRoutes.room(roomId)
                use(item)
                for (gift in packetGifts(item)) {
                    val packet = Packets.make(c.actor, Packets.TYPE_GIFT, Packets.FROM_LIVE, roomId, gift["count"] as Int, Ledger.gift(gift["id"] as String), item.msg, 1, paid = true)
                    packet.global = true
                    announce(room, packet)
                }
                linkedMapOf("success_msg" to "全站红包已发出", "status" to item.status, "status_txt" to statusText(item))
            } else {
                submit(item, c.str("msg"))
                linkedMapOf("success_msg" to "提交成功，审核已通过", "status" to item.status, "status_txt" to statusText(item))
            }
        }
    }
}
