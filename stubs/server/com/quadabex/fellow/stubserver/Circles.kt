// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: a circle's life
// after it is made — the home list of joined circles, a user's circles, editing, settings and
// attributes, leaving or deleting, members with their roles (creator, admins, members), admins,
// mutes, removal and transfer, and the join requests of circles that ask for approval.
package com.quadabex.fellow.stubserver

internal object CircleRoutes {

    private fun circle(id: String?): StoredCircle =
        ContentRoutes.circleById(id) ?: throw notFound()

    /** The circle of the path, when the caller's role in it is at least [role]. */
    private fun managed(c: Call, role: Int): StoredCircle {
        val circle = circle(c.vars["id"])
        if ((circle.role(c.me.id) ?: -1) < role) throw forbidden()
        return circle
    }

    /** The member named by user_id, whose role must be below the caller's. */
    private fun lower(c: Call, circle: StoredCircle): Account {
        val user = Store.accounts[c.str("user_id")] ?: throw notFound()
        val role = circle.role(user.id) ?: throw ApiError(400, CODE_BAD_PARAMS, "TA不是圈子成员")
        if (role >= (circle.role(c.me.id) ?: -1)) throw forbidden()
        return user
    }

    private fun bool(c: Call, key: String): Boolean? =
        c.body.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.let { it == "true" }

    /** The circle's members as CircleMember JSON: creator, then admins, then members as they joined. */
    fun members(circle: StoredCircle): List<Map<String, Any?>> =
        circle.members.mapNotNull { Store.accounts[it] }.sortedByDescending { circle.role(it.id) }.map {
            linkedMapOf("user" to it.view(false), "mute" to (it.id in circle.muted), "role" to circle.role(it.id), "nickname" to circle.nicknames[it.id])
        }

    /** [user] becomes a member; the creator hears of it. */
    fun join(circle: StoredCircle, user: Account) {
        if (user.id in circle.members) return
        circle.members.add(user.id)
        circle.viewedAt[user.id] = now()
        ContentRoutes.notify(circle.creator, "circle", user, "加入了圈子「${circle.name}」", "taowo://circle/${circle.id}/", circle.avatar)
    }

    /** [user] asks to join; the creator and admins see one more request waiting. */
    fun apply(circle: StoredCircle, user: Account) {
        if (circle.applies.any { it.user === user && it.status == 0 }) return
        circle.applies.add(StoredApply(ContentRoutes.newId("ap"), circle, user))
        (listOf(circle.creator.id) + circle.admins).mapNotNull { Store.accounts[it] }.forEach {
            it.unread["circle_apply"] = ((it.unread["circle_apply"] as? Int) ?: 0) + 1
        }
    }

    private fun leave(circle: StoredCircle, id: String) {
        circle.members.remove(id)
        circle.admins.remove(id)
        circle.hidden.remove(id)
        circle.nicknames.remove(id)
        circle.viewedAt.remove(id)
    }

    private fun applyView(apply: StoredApply, me: Account) = linkedMapOf(
        "id" to apply.id, "status" to apply.status, "user" to apply.user.view(false),
        "title" to "申请加入「${apply.circle.name}」", "created_at" to apply.createdAt,
        "circle" to ContentRoutes.circleView(apply.circle, me),
    )

    fun register(s: StubServer) {
        // The circles the caller has joined, for the circle home.
        s.route("GET", "circle/home/") { c ->
            ContentRoutes.circlePage(c, ContentRoutes.allCircles().filter { c.me.id in it.members })
        }
        // The caller's circles, highest role first; is_creator=1 gives the ones created.
        s.route("GET", "circle/my_circles/") { c ->
            val creator = c.query["is_creator"] == "1"
            val mine = ContentRoutes.allCircles().filter { c.me.id in it.members && (!creator || it.creator === c.me) }
            ContentRoutes.circlePage(c, mine.sortedByDescending { it.role(c.me.id) })
        }
        // Another user's circles, except the ones they keep off their profile; role is theirs.
        s.route("GET", "circle/user_circles/") { c ->
            val user = Store.accounts[c.query["user_id"]] ?: throw notFound()
            val shown = ContentRoutes.allCircles().filter { user.id in it.members && user.id !in it.hidden }
            StubServer.pageOf(shown.sortedByDescending { it.role(user.id) }, c.page()) { ContentRoutes.circleView(it, c.me, user) }
        }
        // Requests to the circles the caller manages, newest first; listing them clears the count.
        s.route("GET", "circle/circle_applies/") { c ->
            val applies = ContentRoutes.allCircles().filter { (it.role(c.me.id) ?: -1) >= 1 }.flatMap { it.applies }
            c.me.unread["circle_apply"] = 0
            StubServer.pageOf(applies.sortedByDescending { it.createdAt }, c.page()) { applyView(it, c.me) }
        }
        s.route("POST", "circle/process_apply/") { c ->
            val apply = ContentRoutes.allCircles().flatMap { it.applies }.firstOrNull { it.id == c.str("apply_id") }
                ?: throw notFound()
            val circle = apply.circle
            if ((circle.role(c.me.id) ?: -1) < 1) throw forbidden()
            if (apply.status != 0) throw ApiError(400, CODE_BAD_PARAMS, "该申请已处理")
            val approve = bool(c, "approve") ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            apply.status = if (approve) 1 else 2
            if (approve) {
                join(circle, apply.user)
                ContentRoutes.notify(apply.user, "circle", c.me, "通过了你加入圈子「${circle.name}」的申请", "taowo://circle/${circle.id}/", circle.avatar)
            }
            applyView(apply, c.me)
        }

        s.route("PUT", "circle/{id}/") { c ->
            val circle = managed(c, 2)
            val name = c.str("name")?.trim() ?: circle.name
            val bio = c.str("bio")?.trim() ?: circle.bio
            ContentRoutes.checkCircle(name, bio, circle)
            circle.name = name
            circle.bio = bio
            c.str("avatar")?.let { circle.avatar = AccountRoutes.storeAvatar(c.me, it) }
            ContentRoutes.circleView(circle, c.me)
        }
        // A member's own settings in the circle: shown on their profile, their nickname there.
        s.route("PUT", "circle/{id}/edit_settings/") { c ->
            val circle = managed(c, 0)
            bool(c, "profile_visible")?.let { if (it) circle.hidden.remove(c.me.id) else circle.hidden.add(c.me.id) }
            c.str("nickname")?.let { circle.nicknames[c.me.id] = it.trim() }
            ContentRoutes.circleView(circle, c.me)
        }
        s.route("POST", "circle/{id}/set_attribute/") { c ->
            val circle = managed(c, 2)
            bool(c, "is_public")?.let { circle.isPublic = it }
            bool(c, "can_post_only_joined")?.let { circle.postOnlyJoined = it }
            bool(c, "need_apply")?.let { circle.needApply = it }
            ContentRoutes.circleView(circle, c.me)
        }
        // A member leaves; the creator can only leave by deleting the circle (or transfer first).
        s.route("POST", "circle/{id}/exit/") { c ->
            val circle = managed(c, 0)
            if (circle.creator === c.me) {
                if (bool(c, "destroy") != true) throw ApiError(400, CODE_BAD_PARAMS, "请先转让圈子再退出")
                ContentRoutes.removeCircle(circle)
            } else {
                leave(circle, c.me.id)
            }
            emptyMap<String, Any>()
        }
        // Withdraws a circle from creation: only its creator may.
        s.route("POST", "circle/{id}/invoke/") { c ->
            ContentRoutes.removeCircle(managed(c, 2))
            emptyMap<String, Any>()
        }

        s.route("GET", "circle/{id}/members/") { c ->
            StubServer.pageOf(members(circle(c.vars["id"])), c.page()) { it }
        }
        s.route("GET", "search/search_circle_members/") { c ->
            val circle = circle(c.query["circle_id"])
            val query = c.query["query"].orEmpty().trim()
            val found = members(circle).filter {
                val user = Store.accounts[(it["user"] as Map<*, *>)["id"]]!!
                query.isNotEmpty() && (user.nickname.contains(query, true) || circle.nicknames[user.id].orEmpty().contains(query, true))
            }
            StubServer.pageOf(found, c.page()) { it }
        }
        s.route("POST", "circle/{id}/add_admin/") { c ->
            val circle = managed(c, 2)
            circle.admins.add(lower(c, circle).id)
            emptyMap<String, Any>()
        }
        s.route("POST", "circle/{id}/remove_admin/") { c ->
            val circle = managed(c, 2)
            circle.admins.remove(lower(c, circle).id)
            emptyMap<String, Any>()
        }
        s.route("POST", "circle/{id}/mute_user/") { c ->
            val circle = managed(c, 1)
            circle.muted.add(lower(c, circle).id)
            emptyMap<String, Any>()
        }
        // Also for users already removed, who stay on the mute list.
        s.route("POST", "circle/{id}/unmute_user/") { c ->
            val circle = managed(c, 1)
            val id = c.str("user_id")
            if (id != null && id in circle.members) lower(c, circle)
            circle.muted.remove(id)
            emptyMap<String, Any>()
        }
        s.route("POST", "circle/{id}/remove_member/") { c ->
            val circle = managed(c, 1)
            val user = lower(c, circle)
            leave(circle, user.id)
            if (bool(c, "mute") == true) circle.muted.add(user.id)
            emptyMap<String, Any>()
        }
        s.route("GET", "circle/{id}/mute_list/") { c ->
            val circle = managed(c, 1)
            StubServer.pageOf(circle.muted.mapNotNull { Store.accounts[it] }, c.page()) { it.view(false) }
        }
        // The new creator was a member; the old one stays as a plain member.
        s.route("POST", "circle/{id}/transfer/") { c ->
            val circle = managed(c, 2)
            val user = lower(c, circle)
            circle.admins.remove(user.id)
            circle.creator = user
            ContentRoutes.circleView(circle, c.me)
        }
    }
}
