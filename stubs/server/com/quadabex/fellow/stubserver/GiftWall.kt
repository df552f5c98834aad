// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the gift wall, made
// of what each user received (Ledger.gifts): a catalogue gift is lit once received, its lighter the
// one who gave most of it; lighting a gift gives it through Ledger.give; the month's lighting rank
// and the ranks of those who gave to a user.
package com.quadabex.fellow.stubserver

import java.util.Calendar

internal object GiftWall {

    private fun received(user: Account, since: Double = 0.0, until: Double = Double.MAX_VALUE) =
        Ledger.gifts.filter { it.to === user && it.createdAt >= since && it.createdAt < until }

    /** How many gifts [user] received, all kinds together. */
    fun giftCount(user: Account): Int = received(user).sumOf { it.count }

    /** The catalogue gifts [user] received, most recent first, each with the count received. */
    fun gifts(user: Account): List<Map<String, Any?>> = received(user).reversed().distinctBy { it.gift["id"] }.map { r ->
        LinkedHashMap(r.gift).apply { put("count", received(user).filter { it.gift["id"] == r.gift["id"] }.sumOf { it.count }) }
    }

    /**
     * The app's DataActiveGift of catalogue [gift] on [user]'s wall, as [me] sees it; [me] becomes
     * its lighter by giving one more than the lighter gave.
     */
    fun active(user: Account, gift: Map<String, Any?>, me: Account?): Map<String, Any?> {
        val got = received(user).filter { it.gift["id"] == gift["id"] }
        val given = got.groupBy { it.from }.mapValues { (_, list) -> list.sumOf { it.count } }
        val lighter = given.maxByOrNull { it.value }?.key
        return linkedMapOf(
            "gift" to gift, "info" to if (got.isEmpty()) "送出1个即可点亮" else "已收到${got.sumOf { it.count }}个",
            "count" to got.sumOf { it.count }, "active_user" to lighter?.view(lighter === me),
            "active_need_count" to if (lighter === me) 0 else (given[lighter] ?: 0) - (given[me] ?: 0) + 1,
            "created_at" to (got.firstOrNull()?.createdAt ?: 0.0), "buy_info" to null, "random_inactive" to null,
        )
    }

    /** Accounts by the kinds of gifts lit on their wall in this month (or the one before). */
    private fun monthRank(previous: Boolean): List<Pair<Account, Int>> {
        val (from, to) = startOf(Calendar.MONTH, if (previous) -1 else 0) to startOf(Calendar.MONTH, if (previous) 0 else 1)
        return Store.accounts.values.map { a -> a to received(a, from, to).map { it.gift["id"] }.distinct().size }
            .filter { it.second > 0 }.sortedByDescending { it.second }
    }

    /** The app's GiftWallRank; [rank] is zero-based, as the month rank's footer reads it, -1 for one not ranked. */
    private fun rankView(account: Account, count: Int, rank: Int, me: Account) =
        linkedMapOf("user" to account.view(account === me), "count" to count, "rank" to rank)

    private fun user(c: Call): Account = Store.accounts[c.vars["user_id"]] ?: throw notFound()

    fun register(s: StubServer) {
        // Fixed paths, before gift_wall/{user_id}/ would take them for a user id.
        s.route("GET", "gift_wall/receive_rank/") { c ->
            val givers = received(c.me).groupBy { it.from }.map { (a, list) -> a to list.sumOf { it.count } }.sortedByDescending { it.second }
            StubServer.pageOf(givers.withIndex().toList(), c.page()) { (i, p) -> rankView(p.first, p.second, i, c.me) }
        }
        s.route("GET", "gift_wall/active_gift_rank/") { c ->
            val ranks = monthRank(c.query["pre_month"] == "1")
            val mine = ranks.indexOfFirst { it.first === c.me }
            LinkedHashMap(StubServer.pageOf(ranks.withIndex().toList(), c.page()) { (i, p) -> rankView(p.first, p.second, i, c.me) }).apply {
                put("me", rankView(c.me, ranks.getOrNull(mine)?.second ?: 0, mine, c.me))
            }
        }

        // The lit (active=true) or unlit gifts of a user's wall.
        s.route("GET", "gift_wall/{user_id}/") { c ->
            val user = user(c)
            val lit = c.query["active"] != "false"
            val list = Ledger.catalogueGifts().map { active(user, it, c.me) }.filter { ((it["count"] as Int) > 0) == lit }
                .let { all -> if (lit) all.sortedByDescending { it["created_at"] as Double } else all }
            LinkedHashMap(StubServer.pageOf(list, c.page()) { it }).apply {
                put("gift_count", giftCount(user))
                put("total_count", Ledger.catalogueGifts().size)
                put("month_rank", monthRank(false).indexOfFirst { it.first === user })
            }
        }
        s.route("GET", "gift_wall/{user_id}/active_info/") { c -> active(user(c), Ledger.gift(c.query["gift_id"]), c.me) }
        s.route("POST", "gift_wall/{user_id}/active_gift/") { c ->
            val user = user(c)
            if (user === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能给自己送礼物")
            val gift = Ledger.gift(c.str("gift_id"))
            Ledger.give(c.me, user, gift, c.str("count")?.toDoubleOrNull()?.toInt() ?: 1)
            active(user, gift, c.me)
        }
    }
}
