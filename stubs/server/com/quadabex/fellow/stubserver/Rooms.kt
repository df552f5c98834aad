// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: live rooms — create,
// start, list, join, leave, seats and room messages. Rooms live in memory; what a room endpoint tells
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
}

internal object RoomRoutes {

    private const val CODE_BAD_PARAMS = 400
    // ServerCode.ROOM_CREATOR_PLAYING
    private const val CODE_CREATOR_PLAYING = 8010
    private const val HISTORY_SIZE = 30
    private const val MAX_SEATS = 8

    val CATEGORIES = listOf(
        linkedMapOf("id" to "1", "name" to "聊天", "pair" to false, "icon" to null),
        linkedMapOf("id" to "2", "name" to "唱歌", "pair" to false, "icon" to null),
        linkedMapOf("id" to "3", "name" to "游戏", "pair" to false, "icon" to null),
    )

    private val rooms = LinkedHashMap<String, LiveRoom>()
    private var nextMessageId = 1

    /** Rooms of accounts the server still knows; a stopped server forgets its accounts, so also their rooms. */
    private fun live(): List<LiveRoom> {
        rooms.values.removeAll { Store.accounts[it.owner.id] !== it.owner }
        return rooms.values.toList()
    }

    private fun room(c: Call): LiveRoom = live().firstOrNull { it.id == c.vars["id"] }
        ?: throw ApiError(404, 404, "您请求的内容不存在或已被删除")

    /** Each account has one room, made on first use; its FM number is the account's uid. */
    private fun roomOf(me: Account): LiveRoom = live().firstOrNull { it.owner === me }
        ?: LiveRoom("r${me.uid}", me, me.uid.toString()).also {
            it.name = me.nickname
            rooms[it.id] = it
        }

    fun register(s: StubServer) {
        s.route("POST", "room/start/") { c ->
            val room = roomOf(c.me)
            linkedMapOf("rooms" to listOf(view(room, c.me)), "categories" to CATEGORIES, "select_room_id" to room.id)
        }

        // Starts (or updates) the caller's broadcast in a room they own.
        s.route("PUT", "room/{id}/") { c ->
            val room = room(c)
            if (room.owner !== c.me) throw ApiError(403, 403, "您当前没有访问权限")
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
            }
            sendSession(room)
            view(room, c.me)
        }

        s.route("GET", "room/{id}/resume/") { c ->
            val room = room(c)
            if (room.owner !== c.me) throw ApiError(403, 403, "您当前没有访问权限")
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
            val me = c.me
            if (room.visitors.add(me.id) && room.host != null && room.host !== me) {
                send(room, message(room, "join", "进入直播间", me))
            }
            sendSession(room, "visit_count", "online_count")
            view(room, me)
        }

        // The host ends the broadcast.
        s.route("POST", "room/{id}/quit/") { c ->
            val room = room(c)
            if (room.host !== c.me) throw ApiError(403, 403, "您当前没有访问权限")
            val finish = linkedMapOf(
                "user" to c.me.view(false),
                "duration" to (System.currentTimeMillis() - room.startedAt) / 1000,
                "income" to 0,
                "visit_count" to room.visitors.size,
                "new_fans" to 0,
                "message_count" to room.messageCount,
                "ranks" to null,
                "fm" to room.fm,
                "share" to null,
            )
            room.host = null
            room.seats.clear()
            room.seatQueue.clear()
            send(room, message(room, "finish", "直播已结束", null))
            // Only "finished": the host's own screen closes on it, without first taking the
            // playing user away from under it.
            sendSession(room, "finished")
            finish
        }

        s.route("POST", "room/{id}/send_message/") { c ->
            val room = room(c)
            val text = c.str("text")?.takeIf { it.isNotBlank() }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
            send(room, message(room, "text", text, c.me))
            linkedMapOf("resend" to false, "msg" to null)
        }

        s.route("POST", "room/{id}/send_barrage/") { c ->
            val room = room(c)
            val text = c.str("text")?.takeIf { it.isNotBlank() }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请输入内容")
            send(room, message(room, "barrage", text, c.me))
            linkedMapOf("resend" to false, "msg" to null)
        }

        // The host sets how many seats the room has; seats beyond the count are freed.
        s.route("PUT", "room/{id}/seats/") { c ->
            val room = room(c)
            if (room.host !== c.me && room.owner !== c.me) throw ApiError(403, 403, "您当前没有访问权限")
            val count = c.str("seat_count")?.toDoubleOrNull()?.toInt()
            if (count == null || count < 0 || count > MAX_SEATS) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            room.seatCount = count
            room.seats.keys.removeAll { it >= count }
            sendSession(room, "seat_list")
        }

        s.route("POST", "room/{id}/request_seat/") { c ->
            val room = room(c)
            if (room.host == null || room.seatCount == 0) throw ApiError(400, CODE_BAD_PARAMS, "当前没有可用麦位")
            if (room.seats.values.none { it === c.me }) {
                room.seatQueue[c.me.id] = c.str("queue") ?: ""
            }
            sendSession(room, "seat_queue")
        }

        // The host takes a queued user onto the first free seat.
        s.route("POST", "room/{id}/confirm_seat/") { c ->
            val room = room(c)
            if (room.host !== c.me) throw ApiError(403, 403, "您当前没有访问权限")
            val userId = c.str("from_user") ?: ""
            if (room.seatQueue.remove(userId) == null) throw ApiError(400, CODE_BAD_PARAMS, "该用户已不在排队中")
            val user = Store.accounts[userId] ?: throw ApiError(404, 404, "您请求的内容不存在或已被删除")
            val free = (0 until room.seatCount).firstOrNull { it !in room.seats }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "麦位已满")
            room.seats[free] = user
            sendSession(room, "seat_list", "seat_queue")
        }

        // Leaves the caller's seat and any seat queue.
        s.route("POST", "room/{id}/hangup_my_seat/") { c ->
            val room = room(c)
            room.seats.values.removeAll { it === c.me }
            room.seatQueue.remove(c.me.id)
            sendSession(room, "seat_list", "seat_queue")
        }

        s.route("POST", "room/{id}/tick/") { StubServer.pageOf(listOf<Any>(), 0) { it } }

        // Connection events of the voice/messaging SDKs, and messages a client flagged; only taken.
        s.route("POST", "room/agora_event/") { null }
        s.route("POST", "room/{id}/fake_message/") { c -> room(c); null }
    }

    /** The app's Room JSON as [me] sees it. */
    private fun view(room: LiveRoom, me: Account, history: Boolean = true): Map<String, Any?> = linkedMapOf(
        "id" to room.id,
        // RoomRole: 1 creator, null an ordinary user
        "role" to if (room.owner === me) 1 else null,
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
        "favorite" to 0,
        "session" to session(room),
        "messages" to if (history) ArrayList(room.history) else null,
        "config" to linkedMapOf("barrage_cost" to 0),
        "can_resume" to (room.owner === me),
    )

    /** The app's RoomSession JSON. */
    private fun session(room: LiveRoom): LinkedHashMap<String, Any?> = linkedMapOf(
        "mute" to false,
        "announcement" to room.announcement,
        "favorite" to 0,
        "visit_count" to room.visitors.size,
        "online_count" to RtmChannelHub.members(room.id).size,
        "enable_call" to true,
        "user" to room.host?.view(false),
        // RoomPlayMode: 0 none, 1 seats
        "play_mode" to if (room.seatCount > 0) 1 else 0,
        "queue_types" to null,
        "seat_list" to if (room.seatCount == 0) null else (0 until room.seatCount).map { i ->
            linkedMapOf(
                "id" to i + 1, "title" to "${i + 1}", "locked" to false, "user" to room.seats[i]?.view(false),
                "mute" to false, "charm" to 0, "position" to i,
            )
        },
        "call_list" to listOf<Any>(),
        // RoomLineStatus.REQUEST
        "seat_queue" to room.seatQueue.mapNotNull { (userId, queue) ->
            Store.accounts[userId]?.let { linkedMapOf("status" to 0, "queue" to queue, "user" to it.view(false)) }
        },
        "role_list" to listOf<Any>(),
        "top_ranks" to listOf<Any>(),
        "finished" to (room.host == null),
        "pk" to null,
        "channel_id" to room.id,
    )

    private fun message(room: LiveRoom, type: String, text: String, from: Account?, data: String? = null): Map<String, Any?> =
        linkedMapOf(
            "id" to nextMessageId++,
            "type" to type,
            "text" to text,
            "from" to from?.view(false),
            "data" to data,
        ).also {
            if (type != "cmd_session") {
                room.history.add(it)
                room.messageCount++
                if (room.history.size > HISTORY_SIZE) room.history.removeAt(0)
            }
        }

    /** Tells the room the session fields [keys] (all of them when none), and returns that command. */
    private fun sendSession(room: LiveRoom, vararg keys: String): Map<String, Any?> {
        val full = session(room)
        val part = if (keys.isEmpty()) full else full.filterKeys { it in keys }
        val cmd = message(room, "cmd_session", "", null, StubServer.gson.toJson(part))
        send(room, cmd)
        return StubServer.pageOf(listOf(cmd), 0) { it }
    }

    private fun send(room: LiveRoom, message: Map<String, Any?>) {
        RtmChannelHub.broadcast(room.id, StubServer.gson.toJson(message))
    }
}
