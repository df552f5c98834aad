// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: each account's
// wallet (coins, diamonds, income, wealth), every change to it kept as a record, and the gifts
// given between users, which the gift wall, the ranks and the rooms read back. Coins spent raise
// the wealth level and earn noble points (Wealth.kt, Nobles.kt).
package com.quadabex.fellow.stubserver

import java.util.WeakHashMap

/** One gift given: [count] of the catalogue gift [gift] (its JSON) from [from] to [to]. */
internal class GiftRecord(
    val from: Account,
    val to: Account,
    val gift: Map<String, Any?>,
    val count: Int,
    val roomId: String?,
    val groupId: String?,
) {
    val gold = ((gift["gold"] as? Number)?.toInt() ?: 0) * count
    // A test may move it back in time, as the days pass.
    var createdAt = System.currentTimeMillis() / 1000.0
}

internal object Ledger {

    const val BALANCE = "balance"
    const val DIAMOND = "diamond"
    const val INCOME = "income"
    private const val FEN_PER_DIAMOND = 10

    // api/ServerCode: NEEDS_CHARGE for coins, NEEDS_DIAMOND (the screens then open recharge).
    const val CODE_NEEDS_CHARGE = 6000
    const val CODE_NEEDS_DIAMOND = 6500

    // The record list that WalletRecordFragment asks for, by wallet field.
    private val recordTypes = mapOf(BALANCE to "coin_record", DIAMOND to "diamond_record", INCOME to "income_record")

    private val records = WeakHashMap<Account, HashMap<String, ArrayList<Map<String, Any?>>>>()

    /** Every gift given, oldest first. */
    val gifts = ArrayList<GiftRecord>()

    fun amount(account: Account, field: String): Int = (account.wallet[field] as? Number)?.toInt() ?: 0

    /**
     * Adds [change] (negative to take) to [field] of [account]'s wallet and keeps it as a record
     * named [name]. Nothing changes when the wallet holds too little. Coins and diamonds spent add
     * to wealth, unless [wealth] is false, at the rate the wealth screens state (1 coin, kept as
     * 100 fen, is 10 wealth; 1 diamond is 1), and to noble points by their worth in fen.
     */
    fun change(account: Account, field: String, change: Int, name: String, subtitle: String = "", wealth: Boolean = true) {
        // A mystery identity spends and earns for its owner.
        if (account.owner != null) return change(account.owner, field, change, name, subtitle, wealth)
        val now = amount(account, field)
        if (now + change < 0) {
            if (field == DIAMOND) throw ApiError(400, CODE_NEEDS_DIAMOND, "钻石不足，请先充值")
            throw ApiError(400, CODE_NEEDS_CHARGE, "余额不足，请先充值")
        }
        account.wallet[field] = now + change
        if (field != INCOME && change < 0 && wealth) {
            account.wallet["wealth"] = amount(account, "wealth") + if (field == BALANCE) -change / 10 else -change
            Wealth.onWealth(account)
            Nobles.earn(account, if (field == BALANCE) -change else -change * 10, name)
        }
        if (change == 0) return
        val type = recordTypes.getValue(field)
        records.getOrPut(account) { HashMap() }.getOrPut(type) { ArrayList() }.add(0, linkedMapOf(
            "name" to name, "subtitle" to subtitle, "change" to change,
            "created_at" to System.currentTimeMillis() / 1000.0,
        ))
    }

    /** Whether [account] ever recharged coins or diamonds (a record named 充值…). */
    fun recharged(account: Account): Boolean = records[account].orEmpty().filterKeys { it != recordTypes[INCOME] }.values
        .any { list -> list.any { (it["name"] as String).startsWith("充值") } }

    /**
     * [from] gives [count] of [gift] to [to]: its price in diamonds leaves the sender's wallet (or,
     * [fromBox], the gifts leave the sender's gift box) and arrives as the receiver's charm and
     * income, kept in fen as the wallet shows it (1元 buys 10 diamonds, so a diamond is 10 fen).
     */
    fun give(from: Account, to: Account, gift: Map<String, Any?>, count: Int, roomId: String? = null, groupId: String? = null,
             fromBox: Boolean = false): GiftRecord {
        if (count < 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        val record = GiftRecord(from, to, gift, count, roomId, groupId)
        val name = gift["name"] as? String ?: ""
        if (fromBox) GiftBox.take(from, gift, count) else change(from, DIAMOND, -record.gold, "送出$name x$count", "送给${to.nickname}")
        change(to, INCOME, record.gold * FEN_PER_DIAMOND, "收到$name x$count", "来自${from.nickname}")
        to.wallet["host"] = amount(to, "host") + record.gold
        gifts.add(record)
        return record
    }

    /** The gift of the catalogue with [id], as its JSON. */
    fun gift(id: String?): Map<String, Any?> =
        catalogueGifts().firstOrNull { it["id"] == id } ?: throw notFound()

    fun catalogueGifts(): List<Map<String, Any?>> = HomeRoutes.catalogueItems("gifts")

    fun clear() {
        records.clear()
        gifts.clear()
        Payments.clear()
        Packets.clear()
        GiftBox.clear()
        Nobles.clear()
    }

    fun register(s: StubServer) {
        // Fixed paths, registered before order/{id}/ would take them for an order id.
        for ((_, type) in recordTypes) {
            s.route("GET", "order/$type/") { c ->
                StubServer.pageOf(records[c.me]?.get(type) ?: emptyList<Map<String, Any?>>(), c.page()) { it }
            }
        }
        s.route("GET", "gift/") { c -> HomeRoutes.catalogueList(if (c.query["types"] == "privilege") "privilege_gifts" else "gifts") }
    }
}
