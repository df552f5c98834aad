// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: nobles. Coins spent
// earn noble points (kept in the noble history); a month's points reach a tier (EnumNoble:
// 10000 points for each of its needCoins), held for 30 days; the week ranks and the noble list
// come from the points and tiers held; tiers' privileges and rules are catalogue data.
package com.quadabex.fellow.stubserver

import java.util.Calendar
import java.util.WeakHashMap

/** An account's noble state. */
internal class Noble {
    var level = 0
    var reachedAt = 0.0
    var expireAt = 0.0
    // "yyyy-M" to the points earned in that month.
    val monthPoints = HashMap<String, Int>()
    // Months in which the tier reached Monarch (6) and Super King (8).
    val monarchMonths = HashSet<String>()
    val superKingMonths = HashSet<String>()
}

internal object Nobles {

    // EnumNoble's values and needCoins; a tier takes needCoins * 10000 points in a month.
    private val NEED = linkedMapOf(1 to 1, 2 to 2, 3 to 5, 4 to 10, 5 to 20, 6 to 50, 7 to 100, 8 to 200)
    // EnumNoble's titles and privilege counts: a tier holds the privileges below its count.
    private val TIERS = listOf("游侠" to 1, "骑士" to 3, "子爵" to 4, "伯爵" to 6, "公爵" to 8, "君主" to 12, "国王" to 12, "超级帝王" to 14)
    private const val MONARCH = 6
    private const val SUPER_KING = 8
    private const val POINTS_PER_COIN = 10000
    private const val HOLD_SECONDS = 30 * 24 * 3600

    private val nobles = WeakHashMap<Account, Noble>()

    private fun of(account: Account): Noble = nobles.getOrPut(account) { Noble() }.also { expire(it) }

    private fun month(cal: Calendar = Calendar.getInstance()) = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) + 1}"

    private fun expire(noble: Noble) {
        if (noble.level > 0 && noble.expireAt < now()) noble.level = 0
    }

    /** [account] spent [points] (coins in fen) on [title]: kept in the history, and the tier follows. */
    fun earn(account: Account, points: Int, title: String) {
        if (points <= 0) return
        val noble = of(account)
        val month = month()
        val total = (noble.monthPoints[month] ?: 0) + points
        noble.monthPoints[month] = total
        ContentRoutes.of(account).nobleHistory.add(0, linkedMapOf("title" to title, "score" to points, "timestamp" to now()))
        val tier = NEED.filter { total >= it.value * POINTS_PER_COIN }.keys.maxOrNull() ?: 0
        if (tier == 0 || tier < noble.level) return
        if (tier > noble.level) noble.reachedAt = now()
        noble.level = tier
        noble.expireAt = now() + HOLD_SECONDS
        if (tier >= MONARCH) noble.monarchMonths.add(month)
        if (tier >= SUPER_KING) noble.superKingMonths.add(month)
    }

    fun clear() = nobles.clear()

    /** [account]'s tier held (EnumNoble), 0 for none. */
    fun level(account: Account) = of(account).level

    /** Points each account earned in this week, or last week with [last]; highest first. */
    private fun weekScores(last: Boolean): List<Pair<Account, Int>> {
        val from = startOf(Calendar.WEEK_OF_YEAR, if (last) -1 else 0)
        val to = from + 7 * 24 * 3600
        return Store.accounts.values.map { account ->
            account to ContentRoutes.of(account).nobleHistory
                .filter { ((it["timestamp"] as Double) >= from) && ((it["timestamp"] as Double) < to) }
                .sumOf { (it["score"] as Int).coerceAtLeast(0) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
    }

    private fun privilege(position: Int): Map<String, Any?> =
        HomeRoutes.catalogueItems("noble_privileges").getOrNull(position) ?: throw notFound()

    fun register(s: StubServer) {
        s.route("GET", "lord/info/") { c ->
            val noble = of(c.me)
            linkedMapOf(
                "level" to noble.level, "exp" to (noble.monthPoints[month()] ?: 0),
                "max_monarch_month" to noble.monarchMonths.size, "max_super_king_month" to noble.superKingMonths.size,
                "expire_at" to noble.expireAt, "is_ally" to false, "ally_expire_at" to 0.0,
            )
        }

        // The privilege at position, with the lowest tier that holds it.
        s.route("GET", "lord/privilege/") { c ->
            val position = c.query["position"]?.toIntOrNull() ?: -1
            val item = privilege(position)
            val from = TIERS.first { it.second > position }.first
            linkedMapOf(
                "list" to listOf(linkedMapOf("cover" to item["cover"], "title" to item["title"], "msg" to "${item["msg"]}，${from}及以上可享")),
                "button" to null,
                "align" to 1,
            )
        }

        // Ranks are zero-based, as NobleRankFragment reads them; -1 for one not ranked.
        s.route("GET", "lord/week_rank/") { c ->
            val scores = weekScores(c.query["preview"] == "1")
            val rank = scores.indexOfFirst { it.first === c.me }
            LinkedHashMap(StubServer.pageOf(scores.withIndex().toList(), 0) { (i, p) ->
                linkedMapOf("user" to p.first.view(p.first === c.me), "rank" to i, "score" to p.second)
            }).apply {
                put("my", linkedMapOf("user" to c.me.view(true), "rank" to rank, "score" to (scores.firstOrNull { it.first === c.me }?.second ?: 0)))
            }
        }

        // Accounts holding a tier, highest first; last week's (preview 1) are those that held it before this week.
        s.route("GET", "lord/lord_rank/") { c ->
            val before = if (c.query["preview"] == "1") startOf(Calendar.WEEK_OF_YEAR) else Double.MAX_VALUE
            val list = Store.accounts.values.map { it to of(it) }.filter { it.second.level > 0 && it.second.reachedAt < before }
                .sortedByDescending { it.second.level }
            StubServer.pageOf(list, 0) { (a, n) ->
                linkedMapOf("id" to a.id, "nickname" to a.nickname, "avatar" to a.avatar, "gender" to a.gender, "level" to n.level)
            }
        }

        s.route("GET", "lord/max_lord_rule/") { c ->
            val noble = of(c.me)
            val rules = HomeRoutes.catalogue().getAsJsonObject("continuous_noble_rules")
            linkedMapOf(
                "$SUPER_KING" to rules.get("$SUPER_KING"), "$MONARCH" to rules.get("$MONARCH"),
                "super_king_process" to "已累计${noble.superKingMonths.size}个月成为超级帝王",
                "monarch_process" to "已累计${noble.monarchMonths.size}个月成为君主",
            )
        }
    }
}
