// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: PK battles between
// two live rooms. Hosts are matched at random (a screen PK with the matching dialog, a star PK with
// the matching badge) or invite each other; the battle's scores are what each room's host is given
// in the room during it, its state goes to both rooms as their session's "pk", and it ends — when
// its time is up or a host ends it early — with a result, win streaks and, for star PKs, the star
// ranks. A star PK's tasks (a gift task, the egg and its prop, the kill phase) follow from the
// same gifts. The app's RoomPK JSON is computed from the battle for each room.
package com.quadabex.fellow.stubserver

import java.util.Calendar
import java.util.WeakHashMap

internal class PKBattle(val id: String, val kind: String, val a: LiveRoom, val b: LiveRoom) {
    val startedAt = System.currentTimeMillis() / 1000.0
    // When the fight ends (its time, or a host ending it early), and when the result has been shown.
    var fightEnd = startedAt + RoomPKs.PREPARE + RoomPKs.fightSeconds(kind)
    var decided = false
    // The winning room; null with a tie.
    var winner: LiveRoom? = null
    // Rooms that muted the other host, and rooms that left the battle.
    val mutes = HashSet<LiveRoom>()
    val left = HashSet<LiveRoom>()
    val end get() = fightEnd + RoomPKs.FINISH

    fun other(room: LiveRoom) = if (room === a) b else a
}

/** A host's invitation to a PK of [kind], from room [from] to room [to]. */
internal class PKInvite(val id: Int, val kind: String, val from: LiveRoom, val to: LiveRoom) {
    val at = System.currentTimeMillis() / 1000.0
}

internal object RoomPKs {

    const val PREPARE = 5
    const val FINISH = 60
    private const val SCREEN_SECONDS = 180
    private const val STAR_SECONDS = 300
    private const val MATCH_SECONDS = 60
    private const val INVITE_SECONDS = 15
    private const val EARLY_END_LIMIT = 5
    private const val RANKS = 3
    // Star PK tasks, in seconds from the battle's start: the gift task as the fight begins, the egg
    // later, and the kill phase until its end.
    private const val TASK_SECONDS = 60
    private const val EGG_AT = PREPARE + 90
    private const val KILL_AT = PREPARE + 210
    private const val TASK_COUNT = 10
    private const val TASK_BONUS = 8
    private const val EGG_MAX = 100
    private const val KILL_LEAD = 100
    private const val KILL_HOLD = 30
    private const val PROP_SECONDS = 30

    private val battles = ArrayList<PKBattle>()
    // Rooms waiting for a random opponent, by kind, with when they began to wait.
    private val waiting = LinkedHashMap<LiveRoom, Pair<String, Double>>()
    val invites = ArrayList<PKInvite>()
    private var nextId = 1
    // Per account: win streak, early ends by day, the kind of its last friend invitation, settings.
    private val streaks = WeakHashMap<Account, Int>()
    private val earlyEnds = WeakHashMap<Account, MutableList<Double>>()
    private val inviteKinds = WeakHashMap<Account, String>()
    private val settings = WeakHashMap<Account, LinkedHashMap<String, Boolean>>()
    // Star experience: each host's score in each star PK, with when it ended; and its last MVP.
    private val starExp = ArrayList<Triple<Account, Int, Double>>()
    private val starMvps = WeakHashMap<Account, Account>()

    private val SETTINGS = listOf(
        linkedMapOf("section" to "PK邀请", "title" to "接受好友PK邀请", "subtitle" to "关闭后其他主播无法邀请你PK", "key" to "accept_invite"),
        linkedMapOf("section" to "PK设置", "title" to "PK时静音对方主播", "subtitle" to "开始PK时默认听不到对方主播的声音", "key" to "mute_other"),
    )

    fun clear() {
        battles.clear(); waiting.clear(); invites.clear(); starExp.clear()
    }

    fun fightSeconds(kind: String) = if (kind == "star") STAR_SECONDS else SCREEN_SECONDS

    private fun settingsOf(me: Account) = settings.getOrPut(me) { linkedMapOf("accept_invite" to true, "mute_other" to false) }

    private fun setting(me: Account, key: String) = settingsOf(me).getValue(key)

    /** The battle [room] is in, deciding it once its fight is over; null when none or over. */
    fun battleOf(room: LiveRoom): PKBattle? {
        battles.removeAll { now() >= it.end || it.a.host == null || it.b.host == null }
        val battle = battles.firstOrNull { (it.a === room || it.b === room) && room !in it.left } ?: return null
        // A lead held through the kill phase's time ends a star PK's fight then.
        if (!battle.decided && battle.kind == "star") kill(battle)?.let { (_, since) ->
            if (now() >= since + KILL_HOLD) battle.fightEnd = minOf(battle.fightEnd, since + KILL_HOLD)
        }
        if (!battle.decided && now() >= battle.fightEnd) decide(battle)
        return battle
    }

    /** Gifts to [room]'s host in the room during the fight. */
    private fun given(battle: PKBattle, room: LiveRoom): List<GiftRecord> =
        RoomGiftRoutes.given(room, battle.startedAt).filter { it.to === room.host && it.createdAt <= battle.fightEnd }

    /**
     * [room]'s score until [until]: what its host was given; in a star PK double while its egg
     * prop holds, and with the gift task's bonus once the task is done.
     */
    private fun score(battle: PKBattle, room: LiveRoom, until: Double = battle.fightEnd): Int {
        val list = given(battle, room).filter { it.createdAt <= until }
        if (battle.kind != "star") return list.sumOf { it.gold }
        val prop = egg(battle)?.takeIf { it.first === room }?.second
        val base = list.sumOf { if (prop != null && it.createdAt >= prop && it.createdAt < prop + PROP_SECONDS) it.gold * 2 else it.gold }
        val done = giftTask(battle, room).second
        return if (done != null && done <= until) base + base * TASK_BONUS / 100 else base
    }

    /** The star PK's gift task asks for the catalogue's cheapest gift. */
    private fun taskGift() = RoomGiftRoutes.cheapestGift()

    /** The gift task's gifts to [room]'s host in its time, and when they reached its count (null while not). */
    private fun giftTask(battle: PKBattle, room: LiveRoom): Pair<List<GiftRecord>, Double?> {
        val from = battle.startedAt + PREPARE
        val list = given(battle, room).filter { it.gift["id"] == taskGift()["id"] && it.createdAt in from..from + TASK_SECONDS }
        var count = 0
        return list to list.firstOrNull { count += it.count; count >= TASK_COUNT }?.createdAt
    }

    /** What [room]'s host was given in the egg's time, up to its end or now. */
    private fun eggHits(battle: PKBattle, room: LiveRoom): List<GiftRecord> {
        val from = battle.startedAt + EGG_AT
        return given(battle, room).filter { it.createdAt in from..minOf(from + TASK_SECONDS, battle.fightEnd) }
    }

    /** The egg's winner and when: the first room given EGG_MAX in its time, else the one given more by its end. */
    private fun egg(battle: PKBattle): Pair<LiveRoom, Double>? {
        val hits = listOf(battle.a, battle.b).flatMap { r -> eggHits(battle, r).map { r to it } }.sortedBy { it.second.createdAt }
        val sums = HashMap<LiveRoom, Int>()
        for ((room, gift) in hits) if (sums.merge(room, gift.gold, Int::plus)!! >= EGG_MAX) return room to gift.createdAt
        val end = minOf(battle.startedAt + EGG_AT + TASK_SECONDS, battle.fightEnd)
        val (sa, sb) = (sums[battle.a] ?: 0) to (sums[battle.b] ?: 0)
        return if (now() < end || sa == sb) null else (if (sa > sb) battle.a else battle.b) to end
    }

    /** The kill phase's leader by KILL_LEAD or more, and since when; null while none leads so. */
    private fun kill(battle: PKBattle): Pair<LiveRoom, Double>? {
        val from = battle.startedAt + KILL_AT
        if (now() < from) return null
        val times = listOf(from) + (given(battle, battle.a) + given(battle, battle.b)).map { it.createdAt }.filter { it > from }.sorted()
        var lead: Pair<LiveRoom, Double>? = null
        for (t in times) {
            if (lead != null && t >= lead.second + KILL_HOLD) break
            val diff = score(battle, battle.a, t) - score(battle, battle.b, t)
            val leader = if (diff >= KILL_LEAD) battle.a else if (-diff >= KILL_LEAD) battle.b else null
            if (leader !== lead?.first) lead = leader?.let { it to t }
        }
        return lead
    }

    /** The egg's prop, as the app's RoomPKProps, for the room that won it at [at] (seconds left). */
    private fun prop(at: Long) = linkedMapOf(
        "id" to "double_score", "name" to "双倍积分卡", "value" to 1, "icon" to StubServer.picture("pk/double_score.png"),
        "countdown" to at, "duration" to PROP_SECONDS,
        "hud_info" to "${PROP_SECONDS}秒内收到礼物积分翻倍", "hud_tips" to "对方使用了双倍积分卡",
        "hud_info_target" to "对方${PROP_SECONDS}秒内收到礼物积分翻倍", "hud_tips_target" to "我方使用了双倍积分卡",
    )

    /** [room]'s star tasks and props in the app's RoomPKStar fields; times as the seconds left then. */
    private fun starTasks(battle: PKBattle, room: LiveRoom): Map<String, Any?> {
        val left = { t: Double -> maxOf(0L, (battle.end - t).toLong()) }
        val start = battle.startedAt
        val gift = taskGift()
        val (tasked, done) = giftTask(battle, room)
        val egg = egg(battle)
        val kill = kill(battle)
        val props = { r: LiveRoom -> listOfNotNull(egg?.takeIf { it.first === r }?.let { prop(left(it.second)) }) }
        return linkedMapOf(
            "gift_task" to linkedMapOf(
                "countdown" to left(start + PREPARE), "duration" to TASK_SECONDS, "pre_seconds" to PREPARE,
                "info" to "送出${TASK_COUNT}个${gift["name"]}，完成任务积分+$TASK_BONUS%",
                "progress" to "${minOf(TASK_COUNT, tasked.sumOf { it.count })}/$TASK_COUNT", "icon" to gift["icon"],
                "result_countdown" to left(start + PREPARE + TASK_SECONDS),
                "result" to done?.let { "完成任务积分+$TASK_BONUS%" },
                "list" to done?.let { tasked.groupBy { it.from }.map { (user, list) -> mapOf("nickname" to user.nickname, "count" to list.sumOf { it.count }) } },
            ),
            "egg_task" to linkedMapOf(
                "countdown" to left(start + EGG_AT), "duration" to TASK_SECONDS, "pre_seconds" to PREPARE, "info" to "抢夺彩蛋获取道具",
                "result_countdown" to left(start + EGG_AT + TASK_SECONDS), "max" to EGG_MAX,
                "my_score" to eggHits(battle, room).sumOf { it.gold }, "other_score" to eggHits(battle, battle.other(room)).sumOf { it.gold },
                "result" to egg?.let { (winner, at) ->
                    val hitter = eggHits(battle, winner).groupBy { it.from }.maxByOrNull { (_, list) -> list.sumOf { it.gold } }?.key
                    val won = prop(left(at))
                    linkedMapOf("countdown" to left(at), "is_my" to (winner === room), "nickname" to hitter?.nickname,
                        "props" to won["name"], "icon" to won["icon"])
                },
            ),
            "kill_task" to linkedMapOf(
                "countdown" to left(start + KILL_AT), "pre_seconds" to PREPARE, "leading_score" to KILL_LEAD, "leading_min" to KILL_LEAD,
                "leading_status" to when { kill == null -> 0; kill.first === room -> 1; else -> 2 },
                "leading_countdown" to (kill?.let { left(it.second) } ?: 0L), "leading_duration" to KILL_HOLD,
            ),
            "my_props" to props(room), "other_props" to props(battle.other(room)),
        )
    }

    /** Who gave [room]'s host the most in the battle. */
    private fun mvp(battle: PKBattle, room: LiveRoom): Account? =
        given(battle, room).groupBy { it.from }.maxByOrNull { (_, list) -> list.sumOf { it.gold } }?.key

    /** [room]'s contributors in the battle, most first, as the app's Rank JSON. */
    private fun ranks(battle: PKBattle, room: LiveRoom): List<Map<String, Any?>> {
        val first = (given(battle, battle.a) + given(battle, battle.b)).minByOrNull { it.createdAt }
        return RoomGiftRoutes.ranked(given(battle, room)) { it.from }.mapIndexed { i, (user, score) ->
            LinkedHashMap(RoomGiftRoutes.rank(user, score, i + 1)).apply {
                put("first_blood", first?.from === user && first.roomId == room.id)
                put("user", RoomGiftRoutes.roomUser(user))
            }
        }
    }

    /** Ends the fight: the higher score wins; streaks and star experience follow. Both rooms are told. */
    private fun decide(battle: PKBattle) {
        battle.decided = true
        val (sa, sb) = score(battle, battle.a) to score(battle, battle.b)
        battle.winner = when {
            sa > sb -> battle.a
            sb > sa -> battle.b
            else -> null
        }
        battle.winner?.let { w ->
            w.host?.let { streaks[it] = (streaks[it] ?: 0) + 1 }
            battle.other(w).host?.let { streaks[it] = 0 }
        }
        if (battle.kind == "star") {
            for (room in listOf(battle.a, battle.b)) room.host?.let { host ->
                starExp.add(Triple(host, score(battle, room), now()))
                mvp(battle, room)?.let { starMvps[host] = it }
            }
        }
        tell(battle)
    }

    /** Tells both rooms of [battle] their "pk". */
    private fun tell(battle: PKBattle) {
        RoomRoutes.sendSession(battle.a, "pk")
        RoomRoutes.sendSession(battle.b, "pk")
    }

    /** A gift was given in [room]: its battle's scores change in both rooms. */
    fun onGift(room: LiveRoom) {
        battleOf(room)?.let { if (!it.decided) tell(it) }
    }

    private fun start(kind: String, a: LiveRoom, b: LiveRoom): PKBattle {
        invites.removeAll { it.from === a || it.to === a || it.from === b || it.to === b }
        val battle = PKBattle("pk" + nextId++, kind, a, b)
        // Rooms matched at random see their opponent in the matching dialog, which then closes.
        if (waiting.remove(a)?.first == "screen") {
            for ((room, other) in listOf(a to b, b to a)) RoomRoutes.send(room, pkMessage(room, "cmd_pk_match", "pk_match", linkedMapOf(
                "id" to room.id, "countdown" to 3, "title" to "匹配成功", "avatars" to listOfNotNull(other.host?.avatar),
                "matched" to other.host?.view(false), "match_title" to other.host?.nickname,
            )))
        }
        waiting.remove(b)
        if (a.host?.let { setting(it, "mute_other") } == true) battle.mutes.add(a)
        if (b.host?.let { setting(it, "mute_other") } == true) battle.mutes.add(b)
        battles.add(battle)
        tell(battle)
        return battle
    }

    private fun pkMessage(room: LiveRoom, type: String, key: String?, value: Any?, text: String = ""): Map<String, Any?> =
        RoomRoutes.message(room, type, text, null).also { if (key != null) (it as MutableMap<String, Any?>)[key] = value }

    /** The app's RoomPK JSON of [room]'s battle, or of its waiting for a star match; null for none. */
    fun view(room: LiveRoom): Map<String, Any?>? {
        val battle = battleOf(room)
        if (battle == null) {
            val (kind, since) = waiting[room] ?: return null
            if (kind != "star") return null
            return linkedMapOf("match_seconds" to (now() - since).toInt())
        }
        val other = battle.other(room)
        val seconds = maxOf(0L, (battle.end - now()).toLong())
        val status = when {
            !battle.decided -> 0
            battle.winner == null -> -1
            battle.winner === room -> 1
            else -> 2
        }
        val wins = { r: LiveRoom -> r.host?.let { streaks[it] } }
        if (battle.kind == "star") {
            val mvp = ranks(battle, room).firstOrNull()
            return linkedMapOf("star" to linkedMapOf(
                "id" to battle.id, "target_room_id" to other.id, "user" to other.host?.view(false), "refresh_tick" to 10,
                "duration" to PREPARE + STAR_SECONDS + FINISH, "countdown" to seconds,
                "my_score" to score(battle, room), "other_score" to score(battle, other),
                "win_status" to status, "win_mvp" to mvp?.let { mapOf("user" to it["user"], "score" to it["score"]) },
                "my_wins" to wins(room), "other_wins" to wins(other),
            ).apply { putAll(starTasks(battle, room)) })
        }
        val first = (given(battle, battle.a) + given(battle, battle.b)).minByOrNull { it.createdAt }
        return linkedMapOf("screen" to linkedMapOf(
            "id" to battle.id, "my_wins" to wins(room), "other_wins" to wins(other),
            "target_room_id" to other.id, "relay_room_id" to other.id, "target_mute" to (room in battle.mutes),
            "user" to other.host?.view(false), "my_score" to score(battle, room), "other_score" to score(battle, other),
            "refresh_tick" to 10,
            "duration" to PREPARE + SCREEN_SECONDS + FINISH, "countdown" to seconds, "pre_seconds" to PREPARE,
            "zero_countdown" to FINISH + 60, "pk_countdown" to SCREEN_SECONDS + FINISH, "pk_duration" to SCREEN_SECONDS,
            "finish_countdown" to FINISH, "finish_duration" to FINISH, "hit_countdown" to 0, "hit_duration" to 0,
            "first_blood" to first?.let { it.roomId == room.id },
            "first_blood_countdown" to (first?.let { (battle.end - it.createdAt).toInt() } ?: 0),
            "early_end_times" to EARLY_END_LIMIT,
            "my_ranks" to ranks(battle, room).take(RANKS), "other_ranks" to ranks(battle, other).take(RANKS),
            "win_status" to status,
        ))
    }

    /** [room]'s RoomPK JSON as the PK calls answer it: empty when it has none. */
    private fun detail(room: LiveRoom): Map<String, Any?> = view(room) ?: emptyMap()

    /** The live room of [c]'s path, whose host the caller is. */
    private fun myRoom(c: Call): LiveRoom {
        val room = RoomRoutes.room(c.vars["id"])
        if (room.host !== c.me) throw forbidden()
        return room
    }

    /** [room] waits for an opponent of [kind]; a room already waiting for one is matched with it. */
    private fun match(room: LiveRoom, kind: String) {
        val me = room.host!!
        val today = earlyEnds[me].orEmpty().count { it >= startOf(Calendar.DAY_OF_MONTH) }
        if (today > EARLY_END_LIMIT) throw ApiError(400, CODE_BAD_PARAMS, "今日提前结束PK次数过多，暂时无法发起随机PK")
        waiting.entries.removeAll { now() - it.value.second > MATCH_SECONDS || it.key.host == null }
        val other = waiting.entries.firstOrNull { it.key !== room && it.value.first == kind && battleOf(it.key) == null }?.key
        if (other != null) {
            start(kind, other, room)
            return
        }
        waiting[room] = kind to now()
        if (kind == "star") {
            RoomRoutes.sendSession(room, "pk")
        } else {
            val avatars = RoomRoutes.liveRooms().filter { it !== room }.mapNotNull { it.host?.avatar }
            RoomRoutes.send(room, pkMessage(room, "cmd_pk_match", "pk_match", linkedMapOf(
                "id" to room.id, "countdown" to MATCH_SECONDS, "title" to "正在为你匹配对手", "avatars" to avatars,
                "matched" to null, "match_title" to "匹配中…",
            )))
        }
    }

    /** The PK menu: a screen PK or a star PK, each at random or with a friend. */
    private fun menu(kind: String, name: String, subtitle: String) = linkedMapOf(
        "id" to kind, "name" to name, "subtitle" to subtitle, "icon" to StubServer.picture("pk/$kind.png"), "type" to null,
        "sub_item" to linkedMapOf("title" to name, "subtitle" to subtitle, "items" to listOf(
            linkedMapOf("id" to "${kind}_match", "name" to "随机匹配", "subtitle" to "与正在直播的主播随机PK",
                "icon" to StubServer.picture("pk/match.png"), "type" to null, "sub_item" to null),
            linkedMapOf("id" to "${kind}_friend", "name" to "邀请好友", "subtitle" to "邀请指定的主播PK",
                "icon" to StubServer.picture("pk/friend.png"), "type" to null, "sub_item" to null),
        )),
    )

    /** Live hosts [me] may invite, those [me] follows first, as the app's PKInviteData. */
    private fun invitees(me: Account, kind: String, query: String?): List<Map<String, Any?>> {
        val follows = UserRoutes.relationsOf(me).follows
        val myRoom = RoomRoutes.roomOfOwner(me)
        return RoomRoutes.liveRooms().filter { it.host !== me && it.host != null }
            .filter { query == null || it.host!!.nickname.contains(query) || it.host!!.uid.toString() == query }
            .sortedBy { if (it.host!!.id in follows) 0 else 1 }
            .map { room ->
                val host = room.host!!
                val invited = invites.any { it.from === myRoom && it.to === room && now() - it.at <= INVITE_SECONDS }
                val busy = battleOf(room) != null
                linkedMapOf(
                    "user" to HomeRoutes.highlighted(host.view(false), query, "nickname" to host.nickname), "action" to kind,
                    "title" to if (host.id in follows) "我关注的主播" else "正在直播",
                    "enabled" to (!invited && !busy), "button" to when {
                        busy -> "PK中"
                        invited -> "已邀请"
                        else -> "邀请"
                    },
                )
            }
    }

    /** Whether [account] is the MVP of a host's last star PK. */
    fun isMvp(account: Account) = account in starMvps.values

    private fun starRanks(from: Double, to: Double): List<Pair<Account, Int>> =
        starExp.filter { it.third >= from && it.third < to }.groupBy { it.first }
            .map { (host, list) -> host to list.sumOf { it.second } }.sortedByDescending { it.second }

    /** Star level from experience: one level for every 100, at most 4. */
    private fun starRank(host: Account, exp: Int, top: Boolean) = linkedMapOf(
        "exp" to exp, "level" to minOf(4, exp / 100), "mvp" to starMvps[host]?.view(false),
        "user" to host.view(false),
        "is_top" to top,
    )

    fun register(s: StubServer) {
        // Fixed paths, before room/pk/{id}/... would take them for a room id.
        s.route("GET", "room/pk/pk_settings/") { c -> settingsView(c.me) }
        s.route("PUT", "room/pk/pk_settings/") { c ->
            for (item in SETTINGS) {
                val key = item.getValue("key")
                c.body.get(key)?.takeIf { it.isJsonPrimitive }?.let { settingsOf(c.me)[key] = it.asBoolean }
            }
            settingsView(c.me)
        }
        s.route("GET", "room/pk/pk_invite_list/") { c ->
            StubServer.pageOf(invitees(c.me, c.query["invite_type"].orEmpty().ifEmpty { "screen" }, null), 0) { it }
        }
        s.route("GET", "room/pk/pk_invite_user_search/") { c ->
            val query = c.query["query"].orEmpty().trim()
            StubServer.pageOf(if (query.isEmpty()) emptyList() else invitees(c.me, inviteKinds[c.me] ?: "screen", query), 0) { it }
        }
        s.route("POST", "room/pk/pk_invite_user/") { c ->
            val me = c.me
            val from = RoomRoutes.roomOfOwner(me)?.takeIf { it.host === me } ?: throw ApiError(400, CODE_BAD_PARAMS, "请先开始直播")
            val user = Store.accounts[c.str("user_id")] ?: throw notFound()
            val to = RoomRoutes.roomOfOwner(user)?.takeIf { it.host === user } ?: throw ApiError(400, CODE_BAD_PARAMS, "对方不在直播中")
            if (battleOf(from) != null) throw ApiError(400, CODE_BAD_PARAMS, "当前正在PK中")
            if (battleOf(to) != null) throw ApiError(400, CODE_BAD_PARAMS, "对方正在PK中")
            if (!setting(user, "accept_invite")) throw ApiError(400, CODE_BAD_PARAMS, "对方已关闭PK邀请")
            val kind = if (c.str("action") == "star") "star" else "screen"
            val invite = PKInvite(nextId++, kind, from, to)
            invites.add(invite)
            val shown = linkedMapOf(
                "id" to invite.id, "title" to "${me.nickname}邀请你${if (kind == "star") "星光PK" else "连麦PK"}",
                "message" to "接受后将立即开始PK", "user" to me.view(false), "visit_count" to from.visitors.size,
                "favorite" to RoomGiftRoutes.favorite(from), "countdown" to INVITE_SECONDS,
            )
            RoomRoutes.send(to, pkMessage(to, "cmd_pk_invite", "pk_invite", shown))
            shown
        }

        s.route("POST", "room/pk/{id}/start/") { c ->
            myRoom(c)
            linkedMapOf("title" to "PK", "subtitle" to "选择PK方式", "items" to listOf(
                menu("screen", "连麦PK", "与其他主播连麦，比拼礼物"),
                menu("star", "星光PK", "比拼礼物，赢取星光值"),
            ))
        }
        s.route("POST", "room/pk/{id}/pk_action/") { c ->
            val room = myRoom(c)
            if (battleOf(room) != null) throw ApiError(400, CODE_BAD_PARAMS, "当前正在PK中")
            when (val action = c.str("id")) {
                "screen_match", "star_match" -> {
                    match(room, action.removeSuffix("_match"))
                    mapOf("friend" to null)
                }
                "screen_friend", "star_friend" -> {
                    val kind = action.removeSuffix("_friend")
                    inviteKinds[c.me] = kind
                    mapOf("friend" to mapOf("invite_type" to kind, "title" to "邀请好友PK", "hint" to "搜索主播昵称或ID"))
                }
                else -> throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            }
        }
        s.route("POST", "room/pk/{id}/cancel_match/") { c ->
            val room = myRoom(c)
            if (waiting.remove(room)?.first == "star") RoomRoutes.sendSession(room, "pk")
            detail(room)
        }
        s.route("POST", "room/pk/{id}/accept_invite/") { c ->
            val room = myRoom(c)
            val id = c.str("invite_id")?.toDoubleOrNull()?.toInt()
            val invite = invites.firstOrNull { it.id == id && it.to === room }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "邀请已失效")
            invites.remove(invite)
            val accept = c.body.get("accept")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            if (!accept) {
                RoomRoutes.send(invite.from, pkMessage(invite.from, "cmd_pk_cancel", "pk_invite", mapOf("id" to invite.id)))
                return@route detail(room)
            }
            if (now() - invite.at > INVITE_SECONDS + 5) throw ApiError(400, CODE_BAD_PARAMS, "邀请已失效")
            if (invite.from.host == null || battleOf(invite.from) != null) throw ApiError(400, CODE_BAD_PARAMS, "对方已不在直播中或正在PK")
            start(invite.kind, invite.from, room)
            detail(room)
        }
        s.route("GET", "room/pk/{id}/pk_ranks/") { c ->
            val room = RoomRoutes.room(c.vars["id"])
            val battle = battleOf(room) ?: throw ApiError(400, CODE_BAD_PARAMS, "当前没有PK")
            StubServer.pageOf(ranks(battle, if (c.query["is_me"] == "false") battle.other(room) else room), c.page()) { it }
        }
        s.route("GET", "room/pk/{id}/star_ranks/") { c ->
            val day = c.query["type"] != "week"
            val start = startOf(if (day) Calendar.DAY_OF_MONTH else Calendar.WEEK_OF_YEAR)
            val length = if (day) 86400.0 else 7 * 86400.0
            val list = starRanks(start, Double.MAX_VALUE)
            val top = starRanks(start - length, start).firstOrNull()
            val mine = list.firstOrNull { it.first === c.me }
            linkedMapOf(
                "list" to listOfNotNull(top?.let { starRank(it.first, it.second, true) }) + list.map { starRank(it.first, it.second, false) },
                "my_rank" to starRank(c.me, mine?.second ?: 0, false),
            )
        }
        s.route("POST", "room/pk/{id}/pk_detail/") { c -> detail(RoomRoutes.room(c.vars["id"])) }
        s.route("POST", "room/pk/{id}/pk_again/") { c ->
            val room = myRoom(c)
            val battle = battleOf(room)?.takeIf { it.decided } ?: throw ApiError(400, CODE_BAD_PARAMS, "本场PK尚未结束")
            val other = battle.other(room)
            if (other in battle.left || other.host == null) throw ApiError(400, CODE_BAD_PARAMS, "对方已离开PK")
            RoomRoutes.send(other, LinkedHashMap(pkMessage(other, "cmd_pk_again", null, null, "${c.me.nickname}邀请你再来一局"))
                .apply { put("subtitle", "接受后将立即开始新一轮PK"); put("data", battle.id) })
            detail(room)
        }
        s.route("POST", "room/pk/{id}/accept_pk_again/") { c ->
            val room = myRoom(c)
            val battle = battles.firstOrNull { it.id == c.str("data") && (it.a === room || it.b === room) }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "邀请已失效")
            if (c.body.get("accept")?.takeIf { it.isJsonPrimitive }?.asBoolean != true) return@route detail(room)
            val other = battle.other(room)
            if (other.host == null || battle.left.isNotEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "对方已离开PK")
            battles.remove(battle)
            start(battle.kind, other, room)
            detail(room)
        }
        // The host leaves the battle; before its end this ends the fight for both.
        s.route("POST", "room/pk/{id}/pk_exit/") { c ->
            val room = myRoom(c)
            val battle = battleOf(room) ?: return@route detail(room)
            if (!battle.decided) {
                battle.fightEnd = now()
                earlyEnds.getOrPut(c.me) { ArrayList() }.add(now())
                decide(battle)
            }
            battle.left.add(room)
            RoomRoutes.sendSession(room, "pk")
            detail(room)
        }
        s.route("POST", "room/pk/{id}/pk_mute_other/") { c ->
            val room = myRoom(c)
            val battle = battleOf(room) ?: throw ApiError(400, CODE_BAD_PARAMS, "当前没有PK")
            if (c.body.get("mute")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) battle.mutes.add(room) else battle.mutes.remove(room)
            RoomRoutes.sendSession(room, "pk")
            detail(room)
        }
    }

    private fun settingsView(me: Account) = StubServer.pageOf(SETTINGS, 0) { item ->
        LinkedHashMap<String, Any?>(item).apply { put("disable", false); put("value", setting(me, item.getValue("key"))) }
    }
}
