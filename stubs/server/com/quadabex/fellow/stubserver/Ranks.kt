// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the ranking boards
// of the users who gave (贡献) and were given (魅力) the most in gifts today, this month or in
// all, computed from the gifts the Ledger keeps.
package com.quadabex.fellow.stubserver

import java.util.Calendar

internal object RankRoutes {

    const val DAY = "day"
    private const val MONTH = "month"
    private const val TOTAL = "total"

    /** Where the board of [action] begins, in seconds: today's or this month's start, or 0 for all. */
    fun since(action: String): Double {
        if (action == TOTAL) return 0.0
        return startOf(if (action == MONTH) Calendar.MONTH else Calendar.DAY_OF_MONTH)
    }

    /**
     * Where the board of [action] stood at the end of its last period: yesterday's, last month's,
     * or all up to today, as [since] and its end.
     */
    private fun before(action: String): Pair<Double, Double> = when (action) {
        TOTAL -> 0.0 to startOf(Calendar.DAY_OF_MONTH)
        MONTH -> startOf(Calendar.MONTH, -1) to startOf(Calendar.MONTH)
        else -> startOf(Calendar.DAY_OF_MONTH, -1) to startOf(Calendar.DAY_OF_MONTH)
    }

    /** Users by the gold of the gifts they gave (or, [receive], were given) from [since] until [until], most first. */
    private fun board(since: Double, receive: Boolean, until: Double = Double.MAX_VALUE): List<Pair<Account, Int>> =
        RoomGiftRoutes.ranked(Ledger.gifts.filter { it.createdAt >= since && it.createdAt < until }) { if (receive) it.to else it.from }

    fun register(s: StubServer) {
        // With host_user_id (a room's host), host_rank tells where that user stands.
        s.route("GET", "rank/account/favorite/") { c ->
            val action = c.query["action"]?.takeIf { it == DAY || it == MONTH || it == TOTAL }
            val status = c.query["status"]?.takeIf { it == "send" || it == "receive" }
            if (action == null || status == null) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val board = board(since(action), status == "receive")
            val host = c.query["host_user_id"]?.let { id ->
                val user = Store.accounts[id] ?: throw notFound()
                val i = board.indexOfFirst { it.first === user }
                linkedMapOf(
                    "min_rank" to 0, "rank" to if (i < 0) -1 else i + 1, "score" to (board.getOrNull(i)?.second ?: 0),
                    "info" to when {
                        i < 0 -> "暂未上榜"
                        i == 0 -> "当前排名第一"
                        else -> "距离上一名还差${board[i - 1].second - board[i].second}"
                    },
                    "host_level" to Wealth.levelOf(Ledger.amount(user, "host")), "host_value" to Ledger.amount(user, "host"),
                )
            }
            // last_rank is the place on the last period's board; one not on it shows no move.
            val last = before(action).let { (from, to) -> board(from, status == "receive", to) }.map { it.first }
            LinkedHashMap(StubServer.pageOf(board.withIndex().toList(), c.page()) { (i, entry) ->
                val was = last.indexOf(entry.first)
                LinkedHashMap(RoomGiftRoutes.rank(entry.first, entry.second, i + 1)).apply { put("last_rank", if (was < 0) i + 1 else was + 1) }
            }).apply { put("host_rank", host) }
        }
    }
}
