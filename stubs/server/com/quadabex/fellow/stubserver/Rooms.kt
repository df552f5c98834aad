// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: live rooms — create,
// start, list, join, leave, seats, calls, roles and the host's tools, the guard's actions, room
// messages and the real-name check before hosting. Rooms live in memory; what a room endpoint tells
// the room goes into the room's RTM channel through the RTM stand-in (io.agora.rtm.RtmChannelHub).
package com.quadabex.fellow.stubserver

import io.agora.rtm.RtmChannelHub

internal class LiveRoom(val id: String, val owner: Account, val fm: String) {
    var name = ""
    var announcement = ""
    var noticeFans = false
    var cover: String? = null
    var category = RoomRoutes.CATEGORIES.first()
    // The playing user; null while the room is not live.
    var host: Account? = null
    var startedAt = 0L
    var seatCount = 0
    val seats = HashMap<Int, Account>()
    // Account id to the queue it asked for, in asking order.
    val seatQueue = LinkedHashMap<String, String>()
    val visitors = LinkedHashSet<String>()
    val history = ArrayList<Map<String, Any?>>()
    var messageCount = 0
    // Account id to the admin's permissions (LiveAdminPermission keys).
    val admins = LinkedHashMap<String, MutableList<String>>()
    val muted = LinkedHashSet<String>()
    // Kicked out of the current broadcast.
    val kicked = HashSet<String>()
    val lockedSeats = HashSet<Int>()
    // Accounts whose seat microphone is off.
    val mutedSeats = HashSet<String>()
    var hostMute = false
    var enableCall = true
    // RoomPlayMode while the room has seats.
    var playMode = 1
    // Account id to its RoomLineStatus (REQUEST or LINING), in asking order.
    val calls = LinkedHashMap<String, Int>()
    val invites = HashSet<String>()
    // Account id to when its seat charm was last cleared (seconds).
    val charmCleared = HashMap<String, Double>()
    val guardsEntered = HashSet<String>()
    // Seconds broadcast before the current broadcast, and when each visit began.
    var liveSeconds = 0L
    val visits = ArrayList<Double>()
}

internal object RoomRoutes {

    // ServerCode.ROOM_CREATOR_PLAYING
    private const val CODE_CREATOR_PLAYING = 8010
    // ServerCode.NEEDS_ID_AUTH and ROOM_KICKED_OUT
    private const val CODE_NEEDS_ID_AUTH = 3010
    private const val CODE_KICKED = 8100
    // RoomLineStatus REQUEST and LINING; RoomRole values
    private const val LINE_REQUEST = 0
    private const val LINE_LINING = 2
    private const val ROLE_CREATOR = 1
    private const val ROLE_ADMIN = 2
    private const val ROLE_MUTED = 3
    private const val HISTORY_SIZE = 30
    private const val MAX_SEATS = 8

    val CATEGORIES = listOf(
        linkedMapOf("id" to "1", "name" to "聊天", "pair" to false, "icon" to null),
        linkedMapOf("id" to "2", "name" to "唱歌", "pair" to false, "icon" to null),
        linkedMapOf("id" to "3", "name" to "游戏", "pair" to false, "icon" to null),
    )

    // The permissions a host can give an admin (LiveAdminPermission).
    val ADMIN_PERMISSIONS = listOf(
        linkedMapOf("key" to "mic", "name" to "麦位管理", "desc" to "同意上麦、锁麦、闭麦和抱下麦"),
        linkedMapOf("key" to "invite", "name" to "邀请上麦", "desc" to "邀请在线用户上麦或连线"),
    )

    private val rooms = LinkedHashMap<String, LiveRoom>()
    private var nextMessageId = 1
    // Real-name verifications handed out, by biz_id.
    val authTokens = HashMap<String, Account>()

    /** Rooms of accounts the server still knows; a stopped server forgets its accounts, so also their rooms. */
    private fun live(): List<LiveRoom> {
        rooms.values.removeAll { Store.accounts[it.owner.id] !== it.owner }
        return rooms.values.toList()
    }

    private fun room(c: Call): LiveRoom = room(c.vars["id"])

    fun room(id: String?): LiveRoom = live().firstOrNull { it.id == id }
        ?: throw notFound()

    fun roomOfOwner(owner: Account): LiveRoom? = live().firstOrNull { it.owner === owner }

    fun roomOfFm(fm: String): LiveRoom = live().firstOrNull { it.fm == fm } ?: throw notFound()

    /** Rooms broadcasting now. */
    fun liveRooms(): List<LiveRoom> = live().filter { it.host != null }

    private fun user(id: String?): Account = Store.accounts[id] ?: throw notFound()

    fun role(room: LiveRoom, account: Account): Int = when {
        room.owner === account -> ROLE_CREATOR
        account.id in room.admins -> ROLE_ADMIN
        account.id in room.muted -> ROLE_MUTED
        else -> 0
    }

    /** The host, the owner, or an admin holding [permission] (any admin when null). */
    private fun requireAdmin(room: LiveRoom, me: Account, permission: String? = null) {
        if (room.host === me || room.owner === me) return
        val perms = room.admins[me.id] ?: throw forbidden()
        if (permission != null && permission !in perms) throw forbidden()
    }

    private fun requireHost(room: LiveRoom, me: Account) {
        if (room.host !== me && room.owner !== me) throw forbidden()
    }

    /**
     * Whether [me] may kick or mute [target]: the owner anyone but itself, an admin the users
     * who are neither owner nor admin, anyone else only with the room's "kick" privilege and a
     * target without "mute_kick".
     */
    fun canManage(room: LiveRoom, me: Account, target: Account): Boolean = when {
        target === me || target === room.owner -> false
        room.owner === me || room.host === me -> true
        target.id in room.admins -> false
        me.id in room.admins -> true
        else -> RoomGiftRoutes.unlocked(room, me, "kick") && !RoomGiftRoutes.unlocked(room, target, "mute_kick")
    }

    /** Accounts whose device is in the room's channel now. */
    fun online(room: LiveRoom): List<Account> {
        val members = RtmChannelHub.members(room.id)
        return members.mapNotNull { uid -> Store.accounts.values.firstOrNull { it.uid.toString() == uid } }
    }

    private fun firstFreeSeat(room: LiveRoom): Int =
        (0 until room.seatCount).firstOrNull { it !in room.seats && it !in room.lockedSeats }
            ?: throw ApiError(400, CODE_BAD_PARAMS, "麦位已满")

    /** Takes [account] off its seat, out of the seat queue and the calls. */
    private fun leaveLines(room: LiveRoom, account: Account) {
        room.seats.values.removeAll { it === account }
        room.seatQueue.remove(account.id)
        room.calls.remove(account.id)
        room.mutedSeats.remove(account.id)
    }

    /** Each account has one room, made on first use; its FM number is the account's uid. */
    private fun roomOf(me: Account): LiveRoom = live().firstOrNull { it.owner === me }
        ?: LiveRoom("r${me.uid}", me, me.uid.toString()).also {
            it.name = me.nickname
            rooms[it.id] = it
        }

    fun register(s: StubServer) {
        s.route("POST", "room/start/") { c ->
            if (!c.me.idAuthed) throw ApiError(400, CODE_NEEDS_ID_AUTH, "开播前请先完成实名认证")
            val room = roomOf(c.me)
            linkedMapOf("rooms" to listOf(view(room, c.me)), "categories" to CATEGORIES, "select_room_id" to room.id)
        }

        // Starts (or updates) the caller's broadcast in a room they own.
        s.route("PUT", "room/{id}/") { c ->
            val room = room(c)
            if (room.owner !== c.me) throw forbidden()
            val host = room.host
            if (host != null && host !== c.me) throw ApiError(400, CODE_CREATOR_PLAYING, "此房间正在直播")
            c.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { room.name = it }
            c.str("announcement")?.let { room.announcement = it }
            c.body.get("notice_fans")?.takeIf { it.isJsonPrimitive }?.let { room.noticeFans = it.asBoolean }
            c.str("category")?.let { id -> CATEGORIES.firstOrNull { it["id"] == id }?.let { room.category = it } }
            if (host == null) {
                room.host = c.me
                room.startedAt = System.currentTimeMillis()
                room.visitors.clear()
                room.history.clear()
                room.messageCount = 0
                room.kicked.clear()
                room.hostMute = false
            }
            sendSession(room)
            view(room, c.me)
        }

        s.route("GET", "room/{id}/resume/") { c ->
            val room = room(c)
            if (room.owner !== c.me) throw forbidden()
            if (room.host == null) {
                room.host = c.me
                room.startedAt = System.currentTimeMillis()
                sendSession(room)
            }
            view(room, c.me)
        }

        // Live rooms, newest broadcast first.
        s.route("GET", "room/") { c ->
            val list = live().filter { it.host != null }.sortedByDescending { it.startedAt }
            StubServer.pageOf(list, c.page()) { view(it, c.me, history = false) }
        }

        // The preferred room when it exists, else a live room not seen yet.
        s.route("POST", "room/next/") { c ->
            val prefer = c.str("prefer")
            val seen = c.body.getAsJsonArray("history")?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()
            val all = live()
            val next = all.firstOrNull { it.id == prefer }
                ?: all.filter { it.host != null && it.id !in seen }.maxByOrNull { it.startedAt }
            linkedMapOf("next" to next?.let { view(it, c.me, history = false) }, "closed" to listOf<String>())
        }

        s.route("GET", "room/{id}/join/") { c ->
            val room = room(c)
            val me = c.actor
            if (me.id in room.kicked) throw ApiError(400, CODE_KICKED, "您已被踢出房间")
            if (room.visitors.add(me.id)) {
                room.visits.add(System.currentTimeMillis() / 1000.0)
                if (room.host != null && room.host !== me && me.wealthSettings["hide_room_join"] != true) {
                    send(room, message(room, "join", "{name} 进入直播间", me))
                }
            }
            sendSession(room, "visit_count", "online_count")
            view(room, c.me)
        }

        // The host ends the broadcast.
        s.route("POST", "room/{id}/quit/") { c ->
            val room = room(c)
            if (room.host !== c.me) throw forbidden()
            finish(room)
        }

        s.route("POST", "room/{id}/send_message/") { c ->
            val room = room(c)
            if (c.actor.id in room.muted) throw ApiError(400, CODE_BAD_PARAMS, "您已被禁言")
            val text = c.str("text")?.takeIf { it.isNotBlank() }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
            Packets.onRoomText(room, c.actor, text)
            send(room, message(room, "text", text, c.actor))
            linkedMapOf("resend" to false, "msg" to null)
        }

        s.route("POST", "room/{id}/send_barrage/") { c ->
            val room = room(c)
            if (c.actor.id in room.muted) throw ApiError(400, CODE_BAD_PARAMS, "您已被禁言")
            val text = c.str("text")?.takeIf { it.isNotBlank() }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
            send(room, message(room, "barrage", text, c.actor))
            linkedMapOf("resend" to false, "msg" to null)
        }

        // The host sets how many seats the room has; seats beyond the count are freed.
        s.route("PUT", "room/{id}/seats/") { c ->
            val room = room(c)
            if (room.host !== c.me && room.owner !== c.me) throw forbidden()
            val count = c.str("seat_count")?.toDoubleOrNull()?.toInt()
            if (count == null || count < 0 || count > MAX_SEATS) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            room.seatCount = count
            room.seats.keys.removeAll { it >= count }
            room.lockedSeats.removeAll { it >= count }
            // Seats and calls don't go together: opening seats ends the calls.
            if (count > 0) room.calls.clear()
            sendSession(room, "seat_list", "play_mode", "call_list")
        }

        s.route("POST", "room/{id}/request_seat/") { c ->
            val room = room(c)
            if (room.host == null || room.seatCount == 0) throw ApiError(400, CODE_BAD_PARAMS, "当前没有可用麦位")
            if (room.seats.values.none { it === c.actor }) {
                room.seatQueue[c.actor.id] = c.str("queue") ?: ""
            }
            sendSession(room, "seat_queue")
        }

        // The host takes a queued user onto the first free seat.
        s.route("POST", "room/{id}/confirm_seat/") { c ->
            val room = room(c)
            requireAdmin(room, c.me, "mic")
            val userId = c.str("from_user") ?: ""
            if (!room.seatQueue.containsKey(userId)) throw ApiError(400, CODE_BAD_PARAMS, "该用户已不在排队中")
            val user = Store.accounts[userId] ?: throw notFound()
            val free = firstFreeSeat(room)
            room.seatQueue.remove(userId)
            room.seats[free] = user
            sendSession(room, "seat_list", "seat_queue")
        }

        // Leaves the caller's seat and any seat queue.
        s.route("POST", "room/{id}/hangup_my_seat/") { c ->
            val room = room(c)
            room.seats.values.removeAll { it === c.actor }
            room.seatQueue.remove(c.actor.id)
            room.mutedSeats.remove(c.actor.id)
            sendSession(room, "seat_list", "seat_queue")
        }

        // A seated user turns its own microphone off or on.
        s.route("POST", "room/{id}/mute_seat/") { c ->
            val room = room(c)
            if (room.seats.values.none { it === c.actor }) throw ApiError(400, CODE_BAD_PARAMS, "您当前不在麦上")
            if (c.bool("mute")) room.mutedSeats.add(c.actor.id) else room.mutedSeats.remove(c.actor.id)
            sendSession(room, "seat_list")
        }

        // Leaves every line: seat, seat queue and call.
        s.route("POST", "room/{id}/hangup_all_lines/") { c ->
            val room = room(c)
            leaveLines(room, c.actor)
            sendSession(room, "seat_list", "seat_queue", "call_list")
        }

        // Calls, for rooms without seats: a listener asks, the host takes or ends it.
        s.route("POST", "room/{id}/request_call/") { c ->
            val room = room(c)
            if (room.host == null || room.host === c.actor) throw ApiError(400, CODE_BAD_PARAMS, "主播不在直播中")
            if (room.seatCount > 0) throw ApiError(400, CODE_BAD_PARAMS, "上麦模式无法连线")
            if (!room.enableCall) throw ApiError(400, CODE_BAD_PARAMS, "主播尚未开启连线")
            if (c.actor.id !in room.calls) room.calls[c.actor.id] = LINE_REQUEST
            sendSession(room, "call_list")
        }
        s.route("POST", "room/{id}/hangup_my_call/") { c ->
            val room = room(c)
            room.calls.remove(c.actor.id)
            sendSession(room, "call_list")
        }
        s.route("PUT", "room/{id}/enable_call/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            room.enableCall = c.bool("enable_call")
            if (!room.enableCall) room.calls.clear()
            sendSession(room, "enable_call", "call_list")
        }
        s.route("POST", "room/{id}/confirm_call/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            val userId = c.str("from_user")
            if (room.calls[userId] != LINE_REQUEST) throw ApiError(400, CODE_BAD_PARAMS, "该用户已取消连线")
            if (room.calls.values.count { it == LINE_LINING } >= MAX_SEATS) {
                throw ApiError(400, CODE_BAD_PARAMS, "最多可支持${MAX_SEATS}人同时连线")
            }
            room.calls[userId!!] = LINE_LINING
            sendSession(room, "call_list")
        }
        s.route("POST", "room/{id}/hangup_call/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            room.calls.remove(c.str("from_user"))
            sendSession(room, "call_list")
        }

        // Inviting an online user onto a seat (or into a call when there are no seats).
        s.route("GET", "room/{id}/invite_online_users/") { c ->
            val room = room(c)
            requireAdmin(room, c.me, "invite")
            val users = online(room).filter { it !== c.me && it !== room.owner }
            StubServer.pageOf(users, c.page()) { onlineUser(room, c.me, it) }
        }
        s.route("POST", "room/{id}/invite_user/") { c ->
            val room = room(c)
            requireAdmin(room, c.me, "invite")
            val user = user(c.str("user_id"))
            if (room.host == null) throw ApiError(400, CODE_BAD_PARAMS, "主播不在直播中")
            room.invites.add(user.id)
            val text = if (room.seatCount > 0) "邀请你上麦" else "邀请你连线"
            send(room, message(room, "invite", text, c.me, to = user))
            onlineUser(room, c.me, user)
        }
        s.route("POST", "room/{id}/accept_invite/") { c ->
            val room = room(c)
            if (!room.invites.remove(c.actor.id)) throw ApiError(400, CODE_BAD_PARAMS, "邀请已失效")
            if (room.seatCount > 0) {
                if (room.seats.values.none { it === c.actor }) room.seats[firstFreeSeat(room)] = c.actor
                room.seatQueue.remove(c.actor.id)
            } else {
                room.calls[c.actor.id] = LINE_LINING
            }
            sendSession(room, "seat_list", "seat_queue", "call_list")
        }
        s.route("POST", "room/{id}/ignore_invite/") { c ->
            room(c).invites.remove(c.actor.id)
            null
        }

        s.route("PUT", "room/{id}/announcement/") { c ->
            val room = room(c)
            requireAdmin(room, c.me)
            val text = c.str("text") ?: ""
            if (text.length > 500) throw ApiError(400, CODE_BAD_PARAMS, "公告不能大于500字")
            room.announcement = text
            sendSession(room, "announcement")
        }

        // The owner's admins and the muted users, for the lists the host manages.
        s.route("GET", "room/{id}/admin_list/") { c ->
            val room = room(c)
            requireAdmin(room, c.me)
            linkedMapOf("list" to room.admins.keys.mapNotNull { Store.accounts[it]?.view(false) }, "permissions" to ADMIN_PERMISSIONS)
        }
        s.route("GET", "room/{id}/mute_list/") { c ->
            val room = room(c)
            requireAdmin(room, c.me)
            linkedMapOf("list" to room.muted.mapNotNull { Store.accounts[it]?.view(false) }, "permissions" to null)
        }

        s.route("POST", "room/{id}/kick_user/") { c ->
            val room = room(c)
            val user = user(c.str("user_id"))
            if (!canManage(room, c.me, user)) throw forbidden()
            room.kicked.add(user.id)
            room.invites.remove(user.id)
            leaveLines(room, user)
            send(room, message(room, "kick", "您已被踢出房间", c.me, to = user))
            sendSession(room, "seat_list", "seat_queue", "call_list")
        }

        // RoomRole: the owner makes and removes admins; admins mute and unmute ordinary users.
        s.route("POST", "room/{id}/admin_set_role/") { c ->
            val room = room(c)
            val user = user(c.str("user_id"))
            val role = c.str("role")?.toDoubleOrNull()?.toInt()
            val now = role(room, user)
            when {
                user === room.owner || role == null || role !in listOf(0, ROLE_ADMIN, ROLE_MUTED) ->
                    throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
                role == ROLE_ADMIN || now == ROLE_ADMIN -> if (room.owner !== c.me) throw forbidden()
                !canManage(room, c.me, user) -> throw forbidden()
            }
            room.admins.remove(user.id)
            room.muted.remove(user.id)
            when (role) {
                ROLE_ADMIN -> room.admins[user.id] = ADMIN_PERMISSIONS.map { it.getValue("key") }.toMutableList()
                ROLE_MUTED -> room.muted.add(user.id)
            }
            sendSession(room, "role_list")
        }
        s.route("POST", "room/{id}/admin_permission/") { c ->
            val room = room(c)
            if (room.owner !== c.me) throw forbidden()
            val perms = room.admins[c.str("user_id")] ?: throw ApiError(400, CODE_BAD_PARAMS, "该用户不是管理员")
            val keys = ADMIN_PERMISSIONS.map { it.getValue("key") }
            perms.clear()
            perms.addAll(c.str("permissions").orEmpty().split(",").filter { it in keys })
            sendSession(room, "role_list")
        }

        // Seat tools of the host and its admins; the host's own microphone is the session's mute.
        s.route("POST", "room/{id}/admin_lock_seat/") { c ->
            val room = room(c)
            requireAdmin(room, c.me, "mic")
            val position = c.str("position")?.toDoubleOrNull()?.toInt()
            if (position == null || position !in 0 until room.seatCount) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            if (c.bool("lock")) {
                if (position in room.seats) throw ApiError(400, CODE_BAD_PARAMS, "麦上有人，无法锁麦")
                room.lockedSeats.add(position)
            } else {
                room.lockedSeats.remove(position)
            }
            sendSession(room, "seat_list")
        }
        s.route("POST", "room/{id}/admin_mute_seat/") { c ->
            val room = room(c)
            val user = user(c.str("from_user"))
            val mute = c.bool("mute")
            if (user === room.host) {
                if (c.me !== room.host) throw forbidden()
                room.hostMute = mute
                return@route sendSession(room, "mute")
            }
            requireAdmin(room, c.me, "mic")
            if (room.seats.values.none { it === user }) throw ApiError(400, CODE_BAD_PARAMS, "该用户不在麦上")
            if (mute) room.mutedSeats.add(user.id) else room.mutedSeats.remove(user.id)
            sendSession(room, "seat_list")
        }
        s.route("POST", "room/{id}/admin_hangup_seat/") { c ->
            val room = room(c)
            requireAdmin(room, c.me, "mic")
            val user = user(c.str("from_user"))
            if (user === room.owner) throw forbidden()
            leaveLines(room, user)
            sendSession(room, "seat_list")
        }
        s.route("POST", "room/{id}/admin_clear_charm/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            room.charmCleared[user(c.str("user_id")).id] = System.currentTimeMillis() / 1000.0
            sendSession(room, "seat_list")
        }
        s.route("POST", "room/{id}/admin_play_mode/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            val mode = c.str("play_mode")?.toDoubleOrNull()?.toInt()
            if (mode == null || mode !in 1..3) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            if (room.seatCount == 0) throw ApiError(400, CODE_BAD_PARAMS, "请先开启座位")
            room.playMode = mode
            sendSession(room, "play_mode")
        }

        // The host takes a message back, as the patrol's "revoke" does.
        s.route("POST", "room/{id}/revoke_message/") { c ->
            val room = room(c)
            requireHost(room, c.me)
            revoke(room, c)
            null
        }

        // The patrol's actions on a room; only its members get the room's guard config.
        s.route("POST", "room/{id}/guard_action/") { c ->
            val room = room(c)
            val me = c.me
            if (!me.guard) throw forbidden()
            val msg = c.str("msg") ?: ""
            when (c.str("action")) {
                "cover" -> room.cover = null
                "title" -> room.name = room.owner.nickname
                "reset_notify" -> {
                    room.announcement = ""
                    sendSession(room, "announcement")
                }
                "enter" -> if (room.guardsEntered.add(me.id)) send(room, message(room, "system", "巡查员${me.nickname}进入直播间", null))
                "alert" -> send(room, message(room, "alert", msg, null))
                "close" -> if (room.host != null) {
                    send(room, message(room, "system", "直播间因${msg}被巡查关闭", null))
                    finish(room)
                }
                "hangup" -> {
                    val user = user(c.str("user_id"))
                    leaveLines(room, user)
                    send(room, message(room, "system", "${user.nickname}因${msg}被巡查请下麦", null))
                    sendSession(room, "seat_list")
                }
                "revoke" -> revoke(room, c)
                else -> throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            }
            view(room, me)
        }

        // The real-name check: a token for the identity service, then its verdict for that token's
        // biz_id, which verifies the user it was issued to.
        s.route("POST", "user/id_auth/") { c ->
            val bizId = "biz" + StubServer.newToken().take(12)
            authTokens[bizId] = c.me
            linkedMapOf("auth_token" to StubServer.newToken(), "biz_id" to bizId)
        }
        s.route("POST", "user/id_auth_verify/") { c ->
            if (authTokens[c.str("biz_id")] !== c.me) throw ApiError(400, CODE_BAD_PARAMS, "认证信息已失效，请重新认证")
            c.me.idAuthed = true
            mapOf("id_authed" to c.me.idAuthed)
        }

        s.route("POST", "room/{id}/tick/") { StubServer.pageOf(listOf<Any>(), 0) { it } }

        // Connection events of the voice/messaging SDKs, and messages a client flagged; only taken.
        s.route("POST", "room/agora_event/") { null }
        s.route("POST", "room/{id}/fake_message/") { c -> room(c); null }
    }

    /** Drops the message msg_id from the room's history and tells the room to take it back. */
    private fun revoke(room: LiveRoom, c: Call) {
        val id = c.str("msg_id")?.toIntOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        room.history.removeAll { it["id"] == id }
        send(room, message(room, "cmd_revoke", "", null, StubServer.gson.toJson(mapOf("id" to id))))
    }

    /** Ends the broadcast and answers the app's RoomFinish JSON. */
    private fun finish(room: LiveRoom): Map<String, Any?> {
        val host = room.host ?: throw ApiError(400, CODE_BAD_PARAMS, "直播已结束")
        val seconds = (System.currentTimeMillis() - room.startedAt) / 1000
        val finish = linkedMapOf(
            "user" to host.view(false),
            "duration" to seconds,
            "income" to RoomGiftRoutes.given(room, room.startedAt / 1000.0).filter { it.to === host }.sumOf { it.gold },
            "visit_count" to room.visitors.size,
            "new_fans" to ContentRoutes.notificationsOf(host).count { it["type"] == "fans" && (it["created_at"] as Double) >= room.startedAt / 1000.0 },
            "message_count" to room.messageCount,
            "ranks" to RoomGiftRoutes.topRanks(room),
            "fm" to room.fm,
            "share" to share(room),
        )
        room.liveSeconds += seconds
        room.host = null
        room.seats.clear()
        room.seatQueue.clear()
        room.calls.clear()
        room.invites.clear()
        room.mutedSeats.clear()
        send(room, message(room, "finish", "直播已结束", null))
        // Only "finished": the host's own screen closes on it, without first taking the
        // playing user away from under it.
        sendSession(room, "finished")
        return finish
    }

    /** The app's RoomOnlineUser JSON: [user] as [me] may invite or kick it. */
    private fun onlineUser(room: LiveRoom, me: Account, user: Account): Map<String, Any?> {
        val lined = room.seats.values.any { it === user } || user.id in room.calls
        val invite = when {
            lined -> if (room.seatCount > 0) "已上麦" else "连线中"
            user.id in room.invites -> "已邀请"
            room.seatCount > 0 -> "邀请上麦"
            else -> "邀请连线"
        }
        return linkedMapOf(
            "user" to user.view(false), "rtc_uid" to user.uid.toString(),
            "invite" to invite, "invite_enable" to (!lined && user.id !in room.invites),
            "kick" to "踢出", "kick_enable" to canManage(room, me, user),
        )
    }

    fun share(room: LiveRoom): Map<String, Any?> = linkedMapOf(
        "title" to room.name,
        "desc" to room.announcement.ifEmpty { "快来${room.owner.nickname}的直播间一起聊天吧" },
        "thumb" to (room.cover ?: room.owner.avatar ?: ""),
        "link" to "taowo://room/${room.id}/",
    )

    /** The patrol's config (RoomGuard) for its members, null for everyone else. */
    private fun guard(room: LiveRoom, me: Account): Map<String, Any?>? {
        if (!me.guard) return null
        val config = HomeRoutes.catalogue().getAsJsonObject("room_guard")
        return linkedMapOf(
            "title" to config.get("title").asString,
            "messages" to config.getAsJsonArray("messages").map { it.asString },
            "options" to config.getAsJsonArray("options").map { it.asString },
            "has_enter" to (me.id in room.guardsEntered),
        )
    }

    /** RoomUserRole entries: the owner, its admins with their permissions, the muted. */
    private fun roles(room: LiveRoom): List<Map<String, Any?>> =
        listOf(linkedMapOf<String, Any?>("uid" to room.owner.uid, "role" to ROLE_CREATOR, "permissions" to null, "description" to null)) +
            room.admins.mapNotNull { (id, perms) ->
                Store.accounts[id]?.let { admin ->
                    linkedMapOf("uid" to admin.uid, "role" to ROLE_ADMIN, "permissions" to ArrayList(perms),
                        "description" to ADMIN_PERMISSIONS.filter { it["key"] in perms }.joinToString("、") { it.getValue("name") })
                }
            } +
            room.muted.mapNotNull { id ->
                Store.accounts[id]?.let { linkedMapOf("uid" to it.uid, "role" to ROLE_MUTED, "permissions" to null, "description" to null) }
            }

    /** The app's Room JSON as [me] sees it. */
    private fun view(room: LiveRoom, me: Account, history: Boolean = true): Map<String, Any?> = linkedMapOf(
        "id" to room.id,
        // RoomRole: 1 creator, 2 admin, 3 muted, null an ordinary user
        "role" to role(room, me).takeIf { it != 0 },
        "cover" to room.cover,
        "user" to room.owner.view(room.owner === me),
        "category" to room.category,
        "join_count" to room.seats.size,
        "fm" to room.fm,
        "name" to room.name,
        "announcement" to room.announcement,
        "notice_fans" to room.noticeFans,
        "max_seat" to MAX_SEATS,
        "max_call" to MAX_SEATS,
        "favorite" to RoomGiftRoutes.favorite(room),
        "session" to session(room),
        "messages" to if (history) ArrayList(room.history) else null,
        "config" to linkedMapOf("barrage_cost" to 0, "guard" to guard(room, me)),
        "share" to share(room),
        "buttons" to linkedMapOf("min_gift" to RoomGiftRoutes.minGift(room, me), "first_pay" to RoomGiftRoutes.firstPayOffered(me), "pk" to null),
        "can_resume" to (room.owner === me),
    )

    /** The app's RoomSession JSON. */
    private fun session(room: LiveRoom): LinkedHashMap<String, Any?> = linkedMapOf(
        "mute" to room.hostMute,
        "announcement" to room.announcement,
        "favorite" to RoomGiftRoutes.favorite(room),
        "visit_count" to room.visitors.size,
        "online_count" to RtmChannelHub.members(room.id).size,
        "enable_call" to room.enableCall,
        "user" to room.host?.view(false),
        // RoomPlayMode: 0 none while there are no seats
        "play_mode" to if (room.seatCount > 0) room.playMode else 0,
        "queue_types" to null,
        "seat_list" to if (room.seatCount == 0) null else (0 until room.seatCount).map { i ->
            linkedMapOf(
                "id" to i + 1, "title" to "${i + 1}", "locked" to (i in room.lockedSeats), "user" to room.seats[i]?.view(false),
                "mute" to (room.seats[i]?.id in room.mutedSeats), "charm" to (room.seats[i]?.let { RoomGiftRoutes.charm(room, it) } ?: 0),
                "position" to i,
            )
        },
        "call_list" to room.calls.mapNotNull { (userId, status) ->
            Store.accounts[userId]?.let { linkedMapOf("status" to status, "queue" to null, "user" to it.view(false)) }
        },
        // RoomLineStatus.REQUEST
        "seat_queue" to room.seatQueue.mapNotNull { (userId, queue) ->
            Store.accounts[userId]?.let { linkedMapOf("status" to 0, "queue" to queue, "user" to it.view(false)) }
        },
        "role_list" to roles(room),
        "top_ranks" to RoomGiftRoutes.topRanks(room),
        "rank" to room.host?.let { RoomGiftRoutes.hostRank(it) },
        "finished" to (room.host == null),
        "pk" to RoomPKs.view(room),
        "channel_id" to room.id,
    )

    fun message(
        room: LiveRoom, type: String, text: String, from: Account?, data: String? = null, to: Account? = null,
        gift: Map<String, Any?>? = null,
    ): Map<String, Any?> =
        linkedMapOf(
            "id" to nextMessageId++,
            "type" to type,
            "text" to text,
            "from" to from?.let { RoomGiftRoutes.roomUser(it) },
            "to" to to?.view(false),
            "gift" to gift,
            "data" to data,
        ).also {
            // Commands, kicks and invites concern the moment, not the room's history.
            if (!type.startsWith("cmd_") && type != "kick" && type != "invite") {
                room.history.add(it)
                room.messageCount++
                if (room.history.size > HISTORY_SIZE) room.history.removeAt(0)
            }
        }

    /** Tells the room the session fields [keys] (all of them when none), and returns that command. */
    fun sendSession(room: LiveRoom, vararg keys: String): Map<String, Any?> {
        val full = session(room)
        val part = if (keys.isEmpty()) full else full.filterKeys { it in keys }
        val cmd = message(room, "cmd_session", "", null, StubServer.gson.toJson(part))
        send(room, cmd)
        return StubServer.pageOf(listOf(cmd), 0) { it }
    }

    fun send(room: LiveRoom, message: Map<String, Any?>) {
        RtmChannelHub.broadcast(room.id, StubServer.gson.toJson(message))
    }
}
