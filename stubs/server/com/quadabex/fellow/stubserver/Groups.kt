// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: groups (create and
// review, join by application or invitation, roles, settings, members, the ranks of the gifts
// given in them). A group that passed review is a team of the IM stand-in with the same members,
// so its chat runs through the app's own IM classes.
package com.quadabex.fellow.stubserver

import com.netease.nimlib.sdk.LocalTeams

/** One member of a group and the settings that are the member's own. */
internal class GroupMember(val account: Account) {
    val joinedAt = System.currentTimeMillis() / 1000.0
    var nickname: String? = null
    var profileVisible = true
}

/** One group; its chat is the IM team [tid]. */
internal class StoredGroup(val id: String, val number: Int, var creator: Account, var name: String, var bio: String) {
    val tid = "t$number"
    var avatar: String? = null
    val photos = ArrayList<String>()
    var isPublic = true
    var inviteMode = 0
    /** Why the review refused the group; null once it passed. */
    var rejection: String? = null
    var hasTeam = false
    val admins = LinkedHashSet<String>()
    /** By account id, in joining order. */
    val members = LinkedHashMap<String, GroupMember>()
    val createdAt = System.currentTimeMillis() / 1000.0
}

/** An application to join [group]; status 0 pending, 1 approved, 2 refused. */
internal class GroupApply(val id: String, val group: StoredGroup, val user: Account, val title: String) {
    var status = 0
    val createdAt = System.currentTimeMillis() / 1000.0
}

internal class GroupInvite(val id: String, val group: StoredGroup, val from: Account, val to: Account)

internal object GroupRoutes {

    /** Diamonds a new group costs; given back when its creation is cancelled. */
    const val CREATE_DIAMONDS = 100

    private const val MAX_MEMBERS = 200
    private const val SHOWN_MEMBERS = 20
    private const val RANK_SIZE = 10
    private const val MUTE_MILLIS = 10 * 60 * 1000L
    private const val WEEK_SECONDS = 7 * 24 * 3600.0

    private val groups = ArrayList<StoredGroup>()
    private val applies = ArrayList<GroupApply>()
    private val invites = ArrayList<GroupInvite>()
    private var nextId = 1

    fun clear() {
        groups.clear()
        applies.clear()
        invites.clear()
        nextId = 1
    }

    fun register(s: StubServer) {
        // Fixed paths first: group/{id}/ would take each of them for a group id.
        s.route("GET", "group/join/") { c -> all(groups.filter { passed(it) && c.me.id in it.members }.map { view(it, c.me) }) }
        s.route("GET", "group/info/") { c ->
            view(groups.firstOrNull { it.tid == c.query["im_id"] && visible(it, c.me) } ?: throw notFound(), c.me)
        }
        s.route("GET", "group/user_groups/") { c -> userGroups(c) }
        s.route("POST", "group/pre_create/") { mapOf("tips" to null, "diamond" to CREATE_DIAMONDS) }
        s.route("POST", "group/") { c -> create(c) }
        s.route("POST", "group/accept_invite/") { c -> acceptInvite(c) }

        // Applications to the groups the caller manages, newest first; reading them clears the count.
        s.route("GET", "group/group_applies/") { c ->
            val mine = applies.filter { manages(it.group, c.me) }.reversed()
            if (c.page() == 0) c.me.unread["group_apply"] = 0
            StubServer.pageOf(mine, c.page()) { applyView(it) }
        }
        s.route("POST", "group/process_apply/") { c ->
            val apply = applies.firstOrNull { it.id == c.str("apply_id") } ?: throw notFound()
            if (!manages(apply.group, c.me)) throw forbidden()
            if (apply.status != 0) throw ApiError(400, CODE_BAD_PARAMS, "该申请已处理")
            process(apply, c.bool("approve"))
            applyView(apply)
        }
        s.route("POST", "group/process_apply_all/") { c ->
            val pending = applies.filter { it.status == 0 && manages(it.group, c.me) }
            pending.forEach { if (it.status == 0) process(it, true) }
            mapOf("count" to pending.size)
        }

        // The four lists of the groups screen: hot (by activeness), the weekly and total gift
        // ranks (groups that were given gifts, by their value) and the latest.
        s.route("GET", "search/groups_by_type/") { c ->
            val shown = groups.filter { passed(it) && it.isPublic }
            val ranked: List<Pair<StoredGroup, Int>> = when (c.query["type"]) {
                "week_rank" -> shown.map { it to giftGold(it, System.currentTimeMillis() / 1000.0 - WEEK_SECONDS) }
                    .filter { it.second > 0 }.sortedByDescending { it.second }
                "total_rank" -> shown.map { it to giftGold(it) }.filter { it.second > 0 }.sortedByDescending { it.second }
                "latest" -> shown.sortedByDescending { it.createdAt }.map { it to activeness(it) }
                else -> shown.map { it to activeness(it) }.sortedByDescending { it.second }
            }
            StubServer.pageOf(ranked, c.page()) { (group, hot) -> view(group, c.me).apply { put("hot", hot) } }
        }
        // Public groups by name or introduction; a private one only by its number.
        s.route("GET", "search/groups/") { c ->
            val query = c.query["query"].orEmpty().trim()
            val found = if (query.isEmpty()) emptyList() else groups.filter {
                passed(it) && (it.number.toString() == query || (it.isPublic && (it.name.contains(query) || it.bio.contains(query))))
            }
            StubServer.pageOf(found, 0) { HomeRoutes.highlighted(view(it, c.me), query, "name" to it.name, "bio" to it.bio) }
        }

        s.route("GET", "group/{id}/") { c -> view(group(c), c.me) }
        // As group/{id}/, with the pending applications for a manager to handle in the chat.
        s.route("GET", "group/{id}/chat/") { c ->
            val group = group(c)
            view(group, c.me).apply {
                if (manages(group, c.me)) put("applies", applies.filter { it.group === group && it.status == 0 }.map { applyView(it) })
            }
        }
        s.route("PUT", "group/{id}/") { c -> edit(c) }
        s.route("POST", "group/{id}/apply_group/") { c ->
            val group = group(c)
            if (!passed(group)) throw notFound()
            if (c.me.id in group.members) throw ApiError(400, CODE_BAD_PARAMS, "你已是群成员")
            if (group.members.size >= MAX_MEMBERS) throw ApiError(400, CODE_BAD_PARAMS, "群成员已满")
            if (pending(group, c.me) == null) addApply(group, c.me, "申请加入${group.name}")
            view(group, c.me)
        }
        // The creator's exit dissolves the group.
        s.route("POST", "group/{id}/exit/") { c ->
            val group = group(c)
            member(group, c.me)
            if (group.creator === c.me) dissolve(group) else leave(group, c.me)
            mapOf("id" to group.id)
        }
        s.route("POST", "group/{id}/transfer/") { c ->
            val group = owned(c)
            val to = other(group, c)
            group.creator = to.account
            group.admins.remove(to.account.id)
            view(group, c.me)
        }
        // Only a creation that the review refused can be cancelled; its diamonds come back.
        s.route("POST", "group/{id}/invoke/") { c ->
            val group = owned(c)
            if (passed(group)) throw ApiError(400, CODE_BAD_PARAMS, "群组已通过审核，无法取消创建")
            Ledger.change(c.me, Ledger.DIAMOND, CREATE_DIAMONDS, "取消创建群组", group.name)
            dissolve(group)
            mapOf("id" to group.id)
        }
        // Each invitee gets the invitation as an IM message from the inviter.
        s.route("POST", "group/{id}/invite/") { c ->
            val group = group(c)
            member(group, c.me)
            val ids = c.body.get("user_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            if (ids.isNullOrEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "请选择需要邀请的人")
            val invited = ids.mapNotNull { Store.accounts[it] }.filter { it.id !in group.members }
            invited.forEach { to ->
                val invite = GroupInvite(newId("gi"), group, c.me, to)
                invites.add(invite)
                val title = "${c.me.nickname}邀请你加入群组「${group.name}」"
                ChatRoutes.send(c.me, to.imId, false, title, hashMapOf(
                    "from_user" to ChatRoutes.nimUser(c.me),
                    "to_user" to ChatRoutes.nimUser(to),
                    "group_invite" to hashMapOf(
                        "title" to title, "group_id" to group.id, "invite_id" to invite.id,
                        "avatar" to group.avatar, "link" to "taowo://group/${group.id}/",
                    ),
                ))
            }
            mapOf("count" to invited.size)
        }
        s.route("PUT", "group/{id}/edit_settings/") { c ->
            val group = group(c)
            val member = member(group, c.me)
            c.str("nickname")?.let { member.nickname = it.trim() }
            c.body.get("profile_visible")?.let { member.profileVisible = c.bool("profile_visible") }
            c.body.get("stick")?.let { ChatRoutes.mark(c.me.tops, group.tid, c.bool("stick")) }
            c.body.get("mute")?.let { ChatRoutes.mark(c.me.mutes, group.tid, c.bool("mute")) }
            view(group, c.me)
        }
        s.route("POST", "group/{id}/set_attribute/") { c ->
            val group = owned(c)
            group.isPublic = c.bool("is_public")
            view(group, c.me)
        }
        s.route("PUT", "group/{id}/invite_mode/") { c ->
            val group = owned(c)
            val mode = c.str("mode")?.toDoubleOrNull()?.toInt()
            if (mode != 0 && mode != 1) throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
            group.inviteMode = mode
            view(group, c.me)
        }
        s.route("GET", "group/{id}/members/") { c ->
            val group = group(c)
            val byRole = group.members.values.map { it.account }
            linkedMapOf(
                "creators" to listOf(group.creator.view(false)),
                "admins" to byRole.filter { it.id in group.admins }.map { it.view(false) },
                "members" to byRole.filter { it !== group.creator && it.id !in group.admins }.map { it.view(false) },
            )
        }
        s.route("POST", "group/{id}/add_admin/") { c -> setAdmin(c, true) }
        s.route("POST", "group/{id}/remove_admin/") { c -> setAdmin(c, false) }
        // Ten minutes without speaking in the group's chat.
        s.route("POST", "group/{id}/mute_user/") { c ->
            val group = group(c)
            val target = managed(group, c)
            LocalTeams.mute(group.tid, target.account.imId, System.currentTimeMillis() + MUTE_MILLIS)
            mapOf("info" to "${target.account.nickname}已被禁言10分钟")
        }
        s.route("POST", "group/{id}/remove_member/") { c ->
            val group = group(c)
            leave(group, managed(group, c).account)
            view(group, c.me)
        }

        // What each member gave (or, with is_income, received) in the group since joining it.
        s.route("GET", "group/{id}/member_ranks/") { c ->
            val ranks = ranks(group(c), c.query["is_income"] == "true").take(RANK_SIZE)
            linkedMapOf(
                "next" to null,
                "list" to ranks.mapIndexed { i, (account, coins) ->
                    linkedMapOf("user" to account.view(false), "coins" to coins, "rank" to i + 1)
                },
                "live_rank" to null,
            )
        }
        s.route("GET", "group/{id}/consume_rank_info/") { c ->
            val ranks = ranks(group(c), false)
            val i = ranks.indexOfFirst { it.first === c.me }
            val coins = if (i < 0) 0 else ranks[i].second
            val text = when {
                i < 0 -> "在群内送出礼物即可上榜"
                i == 0 -> "你是本群消费榜第一名"
                else -> "距离上一名还差${ranks[i - 1].second - coins + 1}钻石"
            }
            linkedMapOf("rank" to if (i < 0) -1 else i + 1, "consume_coins" to coins, "text" to text)
        }
    }

    /** The group with [id] that passed review, if any. */
    fun find(id: String): StoredGroup? = groups.firstOrNull { it.id == id && passed(it) }

    private fun newId(prefix: String) = prefix + (nextId++)

    private fun passed(group: StoredGroup) = group.rejection == null

    private fun visible(group: StoredGroup, me: Account) = passed(group) || group.creator === me

    private fun manages(group: StoredGroup, me: Account) = group.creator === me || me.id in group.admins

    private fun pending(group: StoredGroup, me: Account) = applies.firstOrNull { it.group === group && it.user === me && it.status == 0 }

    private fun group(c: Call): StoredGroup =
        groups.firstOrNull { it.id == c.vars["id"] && visible(it, c.me) } ?: throw notFound()

    private fun member(group: StoredGroup, me: Account): GroupMember = group.members[me.id] ?: throw forbidden()

    private fun owned(c: Call): StoredGroup = group(c).also { if (it.creator !== c.me) throw forbidden() }

    /** The member named by user_id, other than the caller. */
    private fun other(group: StoredGroup, c: Call): GroupMember {
        val target = group.members[c.str("user_id")] ?: throw notFound()
        if (target.account === c.me) throw ApiError(400, CODE_BAD_PARAMS, "不能对自己操作")
        return target
    }

    /** A member the caller may mute or remove: the creator any but themself, an admin plain members. */
    private fun managed(group: StoredGroup, c: Call): GroupMember {
        if (!manages(group, c.me)) throw forbidden()
        val target = other(group, c)
        if (target.account === group.creator || (group.creator !== c.me && target.account.id in group.admins)) throw forbidden()
        return target
    }

    private fun setAdmin(c: Call, admin: Boolean): Map<String, Any?> {
        val group = owned(c)
        val target = other(group, c)
        if (admin) group.admins.add(target.account.id) else group.admins.remove(target.account.id)
        return view(group, c.me)
    }

    /** The review passes a group unless another group already bears its name. */
    private fun review(group: StoredGroup) {
        group.rejection = if (nameTaken(group.name, group)) "群名称已被使用，请修改后重新提交" else null
        if (passed(group) && !group.hasTeam) {
            group.hasTeam = true
            LocalTeams.create(group.tid, *group.members.values.map { it.account.imId }.toTypedArray())
        }
    }

    private fun nameTaken(name: String, except: StoredGroup?) = groups.any { it !== except && passed(it) && it.name == name }

    private fun checkProfile(name: String, bio: String) {
        if (name.isEmpty() || name.length > 10) throw ApiError(400, CODE_BAD_PARAMS, "请输入10个字以内的群名称")
        if (bio.length !in 15..300) throw ApiError(400, CODE_BAD_PARAMS, "请输入15到300个字的群介绍")
    }

    private fun create(c: Call): Map<String, Any?> {
        val avatar = c.str("avatar") ?: throw ApiError(400, CODE_BAD_PARAMS, "请选择群头像")
        val name = c.str("name")?.trim().orEmpty()
        val bio = c.str("bio")?.trim().orEmpty()
        checkProfile(name, bio)
        val stored = AccountRoutes.storeAvatar(c.me, avatar)
        Ledger.change(c.me, Ledger.DIAMOND, -CREATE_DIAMONDS, "创建群组", name)
        val group = StoredGroup(newId("g"), 100000 + nextId, c.me, name, bio)
        group.avatar = stored
        group.photos.add(group.avatar!!)
        group.members[c.me.id] = GroupMember(c.me)
        review(group)
        groups.add(group)
        return view(group, c.me)
    }

    /** The creator edits name, introduction and photos; a refused group goes to review again. */
    private fun edit(c: Call): Map<String, Any?> {
        val group = owned(c)
        val name = c.str("name")?.trim() ?: group.name
        val bio = c.str("bio")?.trim() ?: group.bio
        checkProfile(name, bio)
        if (passed(group) && nameTaken(name, group)) throw ApiError(400, CODE_BAD_PARAMS, "群名称已被使用")
        val photos = c.body.get("photos")?.takeIf { it.isJsonArray }?.asJsonArray?.map { AccountRoutes.storeAvatar(c.me, it.asString) }
        if (photos != null) {
            if (photos.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "需要至少保留一张图片")
            group.photos.clear()
            group.photos.addAll(photos)
        }
        group.name = name
        group.bio = bio
        if (!passed(group)) review(group)
        return view(group, c.me)
    }

    private fun addApply(group: StoredGroup, user: Account, title: String) {
        applies.add(GroupApply(newId("ga"), group, user, title))
        (group.admins.mapNotNull { Store.accounts[it] } + group.creator).forEach {
            it.unread["group_apply"] = ((it.unread["group_apply"] as? Int) ?: 0) + 1
        }
    }

    private fun process(apply: GroupApply, approve: Boolean) {
        if (approve) join(apply.group, apply.user)
        applies.filter { it.group === apply.group && it.user === apply.user && it.status == 0 }
            .forEach { it.status = if (approve) 1 else 2 }
    }

    private fun join(group: StoredGroup, user: Account) {
        if (user.id in group.members) return
        if (group.members.size >= MAX_MEMBERS) throw ApiError(400, CODE_BAD_PARAMS, "群成员已满")
        group.members[user.id] = GroupMember(user)
        LocalTeams.add(group.tid, user.imId)
    }

    private fun leave(group: StoredGroup, user: Account) {
        group.members.remove(user.id)
        group.admins.remove(user.id)
        LocalTeams.remove(group.tid, user.imId)
    }

    private fun dissolve(group: StoredGroup) {
        groups.remove(group)
        applies.removeAll { it.group === group }
        invites.removeAll { it.group === group }
        LocalTeams.dismiss(group.tid)
    }

    /** An invitation joins at once where the group lets invitees in, otherwise it applies. */
    private fun acceptInvite(c: Call): Map<String, Any?> {
        val invite = invites.firstOrNull { it.id == c.str("invite_id") && it.to === c.me }
            ?: throw ApiError(404, 404, "群不存在或已解散")
        val group = invite.group
        val info = when {
            c.me.id in group.members -> "你已在群中"
            group.inviteMode == 1 -> {
                join(group, c.me)
                "已加入群组"
            }
            else -> {
                if (pending(group, c.me) == null) addApply(group, c.me, "${invite.from.nickname}邀请加入${group.name}")
                "已申请加入，等待群主或管理员审核"
            }
        }
        return linkedMapOf("info" to info, "group" to view(group, c.me))
    }

    /**
     * The groups of user_id by role. The owner asking with private=1 sees them all; others see the
     * public groups that the user shows on their page.
     */
    private fun userGroups(c: Call): Map<String, Any?> {
        val user = Store.accounts[c.query["user_id"]] ?: throw notFound()
        val all = user === c.me && c.query["private"] == "1"
        val mine = groups.filter {
            val member = it.members[user.id]
            member != null && (if (all) visible(it, user) else passed(it) && it.isPublic && member.profileVisible)
        }
        return linkedMapOf(
            "creators" to mine.filter { it.creator === user }.map { view(it, c.me) },
            "admins" to mine.filter { user.id in it.admins }.map { view(it, c.me) },
            "members" to mine.filter { it.creator !== user && user.id !in it.admins }.map { view(it, c.me) },
        )
    }

    /**
     * The groups on [user]'s page as [me] sees them, with [user]'s role: the ones the user shows
     * there, or all of their own to the user.
     */
    fun groupsOf(user: Account, me: Account): List<Map<String, Any?>> = groups.filter {
        val member = it.members[user.id]
        member != null && (if (user === me) visible(it, user) else passed(it) && it.isPublic && member.profileVisible)
    }.sortedBy { if (it.creator === user) 0 else if (user.id in it.admins) 1 else 2 }
        .map { view(it, me).apply { put("is_creator", it.creator === user); put("is_admin", user.id in it.admins) } }

    private fun giftGold(group: StoredGroup, since: Double = 0.0) =
        Ledger.gifts.filter { it.groupId == group.id && it.createdAt >= since }.sumOf { it.gold }

    // Members, as no message counts are kept here.
    private fun activeness(group: StoredGroup) = group.members.size

    /** Members with what they gave (or received) in [group] since they joined, most first. */
    private fun ranks(group: StoredGroup, income: Boolean): List<Pair<Account, Int>> =
        group.members.values.map { member ->
            member.account to Ledger.gifts.filter {
                it.groupId == group.id && it.createdAt >= member.joinedAt && (if (income) it.to else it.from) === member.account
            }.sumOf { it.gold }
        }.filter { it.second > 0 }.sortedByDescending { it.second }

    private fun applyView(apply: GroupApply): Map<String, Any?> = linkedMapOf(
        "id" to apply.id, "user" to apply.user.view(false), "created_at" to apply.createdAt,
        "status" to apply.status, "title" to apply.title, "link" to "taowo://group/${apply.group.id}/",
    )

    /** The app's DataGroup JSON as [me] sees it. */
    private fun view(group: StoredGroup, me: Account): LinkedHashMap<String, Any?> {
        val member = group.members[me.id]
        val isCreator = group.creator === me
        val action = when {
            !passed(group) -> "reject"
            member != null -> "chat"
            pending(group, me) != null -> "applied"
            else -> "join"
        }
        val byRole = listOf(group.creator) + group.members.values.map { it.account }
            .filter { it !== group.creator }.sortedBy { it.id !in group.admins }
        return linkedMapOf(
            "id" to group.id,
            "name" to group.name,
            "avatar" to group.avatar,
            "group_id" to group.number,
            "tid" to group.tid,
            "max_count" to MAX_MEMBERS,
            "member_count" to group.members.size,
            "invite_mode" to group.inviteMode,
            "bio" to group.bio,
            "review_info" to group.rejection,
            // A refused group's profile as it was sent, with why, for the edit screen.
            "in_review" to group.rejection?.let { linkedMapOf("name" to group.name, "bio" to group.bio, "photos" to ArrayList(group.photos), "reject" to it) },
            "photos" to ArrayList(group.photos),
            "is_creator" to isCreator,
            "is_public" to group.isPublic,
            "action" to action,
            "can_edit" to isCreator,
            "creator_id" to group.creator.id,
            "is_admin" to (me.id in group.admins),
            "can_invite" to (member != null && passed(group)),
            "creator" to group.creator.view(false),
            "members" to byRole.take(SHOWN_MEMBERS).map { it.view(false) },
            "settings" to member?.let {
                linkedMapOf(
                    "nickname" to it.nickname, "profile_visible" to it.profileVisible,
                    "stick" to (group.tid in me.tops), "mute" to (group.tid in me.mutes),
                )
            },
            "share" to if (passed(group)) linkedMapOf(
                "title" to group.name, "desc" to group.bio, "link" to "taowo://group/${group.id}/",
                "thumb" to group.avatar.orEmpty(), "wb_title" to group.name,
            ) else null,
            "applies" to null,
            "hot" to activeness(group),
            "activeness" to activeness(group),
            "total_gift_count" to giftGold(group),
        )
    }

    private fun all(items: List<Any?>) = linkedMapOf("next" to "", "list" to items, "count" to items.size, "empty" to null)
}
