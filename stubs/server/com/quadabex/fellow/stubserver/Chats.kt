// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: what the chat
// screens ask of the server: the stick and mute settings of a chat, gifts given in a chat (through
// the Ledger, then delivered as an IM message on the sender's behalf, as the real server does
// through the IM's server side) and the gifts a user has not yet seen played.
package com.quadabex.fellow.stubserver

import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import java.util.WeakHashMap

internal object ChatRoutes {

    /** The chat gifts each account has been shown. */
    private val seen = WeakHashMap<Account, MutableSet<GiftRecord>>()

    /** Sends a text message as [from] to [sessionId] (a user's IM id, or a team id) through the IM stand-in. */
    fun send(from: Account, sessionId: String, team: Boolean, text: String, ext: HashMap<String, Any?>) {
        val message = MessageBuilder.createTextMessage(sessionId, if (team) SessionTypeEnum.Team else SessionTypeEnum.P2P, text)
        message.remoteExtension = ext
        LocalIm.sendAs(from.imId, message)
    }

    /** A user as the app's messages carry it (NimUser's keys). */
    fun nimUser(a: Account): HashMap<String, Any?> = hashMapOf(
        "id" to a.id, "name" to a.nickname, "gender" to a.gender.orEmpty(), "avatar" to a.avatar.orEmpty(),
        "badges" to Wealth.badges(a), "uid" to a.uid,
    )

    fun register(s: StubServer) {
        // Kept by IM id in the caller's tops and mutes, which user/global_info/ sends back.
        s.route("POST", "user/{id}/chat_stick/") { c ->
            val add = c.bool("add")
            mark(c.me.tops, user(c).imId, add)
            mapOf("add" to add)
        }
        s.route("POST", "user/{id}/chat_mute/") { c ->
            val mute = c.bool("mute")
            mark(c.me.mutes, user(c).imId, mute)
            mapOf("mute" to mute)
        }

        // Answers the sender's wallet after the gift.
        s.route("POST", "gift/{id}/send_gift/") { c ->
            val gift = Ledger.gift(c.vars["id"])
            val to = Store.accounts[c.str("user_id")] ?: throw ApiError(400, CODE_BAD_PARAMS, "请选择送礼对象")
            if (to === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能给自己送礼物")
            val count = c.str("count")?.toDoubleOrNull()?.toInt() ?: 1
            val group = c.str("group_id")?.takeIf { it.isNotEmpty() }?.let { id ->
                GroupRoutes.find(id)?.takeIf { c.me.id in it.members && to.id in it.members }
                    ?: throw ApiError(400, CODE_BAD_PARAMS, "对方不在群中")
            }
            val record = Ledger.give(c.me, to, gift, count, null, group?.id, c.str("from_box") == "true")
            val ext = hashMapOf<String, Any?>("from_user" to nimUser(c.me), "gift" to hashMapOf(
                "id" to gift["id"], "name" to gift["name"], "icon" to gift["icon"],
                "gold" to (gift["gold"] as Number).toInt(), "charm" to (gift["charm"] as? Number)?.toInt(),
                "type" to gift["type"], "count" to count, "from" to nimUser(c.me), "to" to nimUser(to),
            ))
            val text = "送给${to.nickname} ${count}个${gift["name"]}"
            if (group == null) {
                ext["to_user"] = nimUser(to)
                send(c.me, to.imId, false, text, ext)
            } else {
                ext["group"] = hashMapOf("id" to group.id, "name" to group.name, "avatar" to group.avatar.orEmpty())
                send(c.me, group.tid, true, text, ext)
            }
            seen.getOrPut(c.me) { HashSet() }.add(record)
            LinkedHashMap(c.me.wallet).apply { put("badges", Wealth.badges(c.me)) }
        }

        // Gifts from user_id to the caller in their chat, and gifts given in group_id, not yet
        // shown to the caller; listing them marks them shown.
        s.route("GET", "gift/user_unread_list/") { c ->
            unread(c) { it.to === c.me && it.from.id == c.query["user_id"] && it.roomId == null && it.groupId == null }
        }
        s.route("GET", "gift/group_unread_list/") { c ->
            unread(c) { it.groupId != null && it.groupId == c.query["group_id"] }
        }
    }

    private fun unread(c: Call, which: (GiftRecord) -> Boolean): Map<String, Any?> {
        val shown = seen.getOrPut(c.me) { HashSet() }
        val list = Ledger.gifts.filter { which(it) && it !in shown }
        shown.addAll(list)
        val gifts = list.map {
            LinkedHashMap(it.gift).apply {
                put("count", it.count)
                put("from", it.from.view(false))
                put("to", it.to.view(false))
            }
        }
        return linkedMapOf("next" to "", "list" to gifts, "count" to gifts.size, "empty" to null)
    }

    private fun user(c: Call): Account =
        Store.accounts[c.vars["id"]] ?: throw notFound()

    fun mark(list: ArrayList<String>, id: String, on: Boolean) {
        if (on && id !in list) list.add(id) else if (!on) list.remove(id)
    }
}
