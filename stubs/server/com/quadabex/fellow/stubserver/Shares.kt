// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: sharing a post, a
// circle, a user, a service, a group, a live room or a gift of one's gift wall with friends or into a group, or
// to a new post. The card of what is shared is made from what the stand-in holds; a share reaches
// each friend (or the group's IM team) as an IM message carrying that card, sent through the
// in-process IM (com.netease.nimlib.sdk.LocalIm) as the real server sends it through its IM service.
// Also the people offered for sharing: recent contacts, followed users, and a user search.
package com.quadabex.fellow.stubserver

import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

internal object ShareRoutes {

    /** The card (UserLink JSON) of the one thing the body names. */
    fun card(c: Call): HashMap<String, Any?> {
        val card = hashMapOf<String, Any?>("button" to "查看")
        c.str("post_id")?.let { id ->
            val post = Store.posts.firstOrNull { it["id"] == id } ?: throw notFound()
            if (!PostRoutes.visible(post, c.me)) throw forbidden()
            val author = PostRoutes.authorOf(post)
            val picture = ((post["attachment"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("url")
            card.putAll(mapOf("top" to "动态", "title" to "${author?.nickname.orEmpty()}的动态",
                "description" to (post["content"] as? String).orEmpty().ifEmpty { "[图片]" },
                "img_link" to (picture ?: author?.avatar), "link" to "taowo://post/$id/"))
        } ?: c.str("circle_id")?.let { id ->
            val circle = ContentRoutes.circleById(id) ?: throw notFound()
            card.putAll(mapOf("top" to "圈子", "title" to circle.name, "description" to circle.bio,
                "img_link" to circle.avatar, "link" to "taowo://circle/$id/", "tag" to "${circle.members.size}人加入"))
        } ?: c.str("user_id")?.let { id ->
            val user = Store.accounts[id] ?: throw notFound()
            card.putAll(mapOf("top" to "用户", "title" to user.nickname, "description" to user.bio,
                "img_link" to user.avatar, "link" to "taowo://user/$id/"))
        } ?: c.str("service_id")?.let { id ->
            val service = Store.services.firstOrNull { it["id"] == id } ?: throw notFound()
            card.putAll(mapOf("top" to "服务", "title" to service["name"], "description" to service["description"],
                "price" to "${service["price"]}币", "link" to "taowo://service/$id/"))
        } ?: c.str("group_id")?.let { id ->
            val group = GroupRoutes.find(id) ?: throw notFound()
            card.putAll(mapOf("top" to "群组", "title" to group.name, "description" to group.bio,
                "img_link" to group.avatar, "link" to "taowo://group/$id/", "tag" to "${group.members.size}人"))
        } ?: c.str("gift_id")?.let { id ->
            // A gift of the sharer's wall, for others to give and light.
            val gift = Ledger.gift(id)
            card.putAll(mapOf("top" to "礼物墙", "title" to "${c.me.nickname}的礼物墙", "description" to "帮TA点亮「${gift["name"]}」",
                "img_link" to gift["icon"], "link" to "taowo://gift_wall/?user_id=${c.me.id}&gift_id=$id", "price" to "${gift["gold"]}钻"))
        } ?: (c.str("room_id")?.let { RoomRoutes.room(it) } ?: c.str("fm")?.let { RoomRoutes.roomOfFm(it) })?.let { room ->
            // A live room, named by its id (to friends) or its FM number (to a post).
            val share = RoomRoutes.share(room)
            card.putAll(mapOf("top" to "直播间", "title" to share["title"], "description" to share["desc"],
                "img_link" to share["thumb"], "link" to share["link"], "tag" to "FM ${room.fm}"))
        } ?: throw ApiError(400, CODE_BAD_PARAMS, "暂不支持分享该内容")
        return card
    }

    /** The group named by share_group_id, which the sharer must be in; null for a share to friends. */
    private fun group(c: Call): StoredGroup? = c.str("share_group_id")?.let { id ->
        val group = GroupRoutes.find(id) ?: throw notFound()
        if (c.me.id !in group.members) throw ApiError(403, 403, "你不是该群成员")
        group
    }

    /** The friends named by user_ids. */
    private fun receivers(c: Call): List<Account> {
        val ids = c.body.get("user_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        if (ids.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请选择需要分享的人")
        return ids.map { Store.accounts[it] ?: throw notFound() }
    }

    private fun users(c: Call, found: List<Account>, query: String? = null) =
        StubServer.pageOf(found, c.page()) { HomeRoutes.highlighted(it.view(false), query, "nickname" to it.nickname) }

    fun register(s: StubServer) {
        s.route("POST", "share/pre_share/") { c ->
            if (group(c) == null) receivers(c)
            card(c)
        }
        // Each friend, or the group's IM team, gets the card, then the sharer's words if any, from
        // the sharer's IM account.
        s.route("POST", "share/share/") { c ->
            val card = card(c)
            val text = c.str("text")?.trim().orEmpty()
            val group = group(c)
            // The sender and receiver (or group) ride along as the app's own messages carry them.
            val sessions = if (group != null) {
                listOf(group.tid to hashMapOf<String, Any>("from_user" to ChatRoutes.nimUser(c.me),
                    "group" to hashMapOf("id" to group.id, "name" to group.name, "avatar" to group.avatar.orEmpty())))
            } else {
                receivers(c).map { to -> to.imId to hashMapOf<String, Any>("from_user" to ChatRoutes.nimUser(c.me), "to_user" to ChatRoutes.nimUser(to)) }
            }
            val type = if (group != null) SessionTypeEnum.Team else SessionTypeEnum.P2P
            for ((to, ext) in sessions) {
                val message = MessageBuilder.createTextMessage(to, type, "[分享] ${card["title"]}")
                message.remoteExtension = HashMap(ext).apply { put("user_link", card) }
                LocalIm.sendAs(c.me.imId, message)
                if (text.isNotEmpty()) {
                    LocalIm.sendAs(c.me.imId, MessageBuilder.createTextMessage(to, type, text).also { it.remoteExtension = ext })
                }
            }
            emptyMap<String, Any>()
        }

        // The users of the caller's recent conversations (im_ids, comma-separated), in that order.
        s.route("POST", "circle/recent_contacts/") { c ->
            val imIds = c.str("im_ids").orEmpty().split(",").filter { it.isNotEmpty() }
            users(c, imIds.mapNotNull { id -> Store.accounts.values.firstOrNull { it.imId == id && it !== c.me } })
        }
        // The users the caller follows, latest first.
        s.route("GET", "user/circle_invite_followers/") { c ->
            val mine = UserRoutes.relationsOf(c.me)
            val follows = mine.follows.reversed().mapNotNull { Store.accounts[it] }
            StubServer.pageOf(follows, c.page()) { mapOf("user" to it.view(false), "created_at" to mine.followedAt[it.id]) }
        }
        s.route("GET", "search/users_share/") { c ->
            val query = c.query["query"].orEmpty().trim()
            users(c, Store.accounts.values.filter {
                it !== c.me && query.isNotEmpty() && (it.nickname.contains(query, true) || it.uid.toString() == query)
            }, query)
        }
    }
}
