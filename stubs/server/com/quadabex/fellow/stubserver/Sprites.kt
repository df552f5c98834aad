// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the sprites and
// games of a live room's More panel. A game sprite (dice, finger guessing) gets a result drawn here:
// its animation rolls and stops on the result's frame, and the room is told, on the sender's seat
// too when they sit on one. The red-bag sprite opens the room's red bag (Packets.kt) in the app.
package com.quadabex.fellow.stubserver

import io.agora.rtm.RtmChannelHub

internal object Sprites {

    private const val FRAME_MS = 100

    private fun sprites() = HomeRoutes.catalogue().getAsJsonArray("room_sprites").map { it.asJsonObject }

    fun register(s: StubServer) {
        s.route("GET", "room/game_sprites/") {
            StubServer.pageOf(sprites(), 0) { sprite ->
                linkedMapOf("id" to sprite.get("id").asString, "icon" to sprite.get("icon").asString,
                    "name" to sprite.get("name").asString, "is_red_bag" to sprite.get("is_red_bag")?.asBoolean)
            }
        }

        s.route("POST", "room/{id}/send_sprite/") { c ->
            val room = RoomRoutes.room(c.vars["id"])
            val me = c.actor
            if (me.id in room.muted) throw ApiError(400, CODE_BAD_PARAMS, "您已被禁言")
            val sprite = sprites().firstOrNull { it.get("id").asString == c.str("sprite_id") && it.has("results") }
                ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            val results = sprite.getAsJsonArray("results").map { it.asString }
            val roll = sprite.get("roll").asInt
            val result = StubServer.random.nextInt(results.size)
            // Two turns of the rolling frames, then the result's frame, which stays.
            val sequence = (0 until roll).toList() + (0 until roll) + (roll + result)
            val seat = room.seats.entries.firstOrNull { it.value === me }?.key
            fun frames(position: Int?) = linkedMapOf(
                "url" to sprite.get("url").asString, "width" to 26, "height" to 26, "frames" to roll + results.size,
                "column" to sprite.get("column").asInt, "row" to sprite.get("row").asInt, "duration" to FRAME_MS,
                "sequence" to sequence, "loop" to false, "bg_color" to null, "position" to position,
            )
            val message = RoomRoutes.message(room, "sprite", "${sprite.get("text").asString}${results[result]}", me)
            (message as MutableMap<String, Any?>)["sprite"] = frames(null)
            val messages = arrayListOf(message)
            // The seat's animation concerns the moment only, so it stays out of the room's history.
            if (seat != null) messages.add(linkedMapOf("type" to "seat_sprite", "text" to "", "from" to me.view(false), "sprite" to frames(seat)))
            // The sender's own device shows the answer; everyone else in the room gets it from the channel.
            messages.forEach { RtmChannelHub.broadcast(room.id, StubServer.gson.toJson(it), me.uid.toString()) }
            StubServer.pageOf(messages, 0) { it }
        }
    }
}
