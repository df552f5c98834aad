// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: accounts, login,
// profile, and the per-user settings, wallet and counters the app loads after login.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonElement
import java.util.Base64

/**
 * A user; with [owner], that user's mystery identity, a user of its own in rooms that shares the
 * owner's settings and wallet.
 */
internal class Account(val id: String, val uid: Int, val phone: String, val owner: Account? = null) {
    var password: String? = null
    var nickname = ""
    var gender: String? = null
    var birthday = ""
    var avatar: String? = null
    var bio: String? = null
    var tags: String? = null
    val imId = "im$uid"
    val imToken = StubServer.newToken()
    var lastActive = System.currentTimeMillis() / 1000.0
    var idAuthed = false
    // A member of the platform's room patrol (the app's room guard).
    var guard = false
    val badges = ArrayList<String>()
    var likeCount = 0
    var fansCount = 0
    var visitCount = 0
    var visitedCount = 0
    var orderCount = 0
    var avatarVersion = 0
    var rulesRead = false
    // The mystery identity, made when mystery is first turned on, and the id last chosen (mystery_id).
    var mystery: Account? = null
    var mysteryId: String? = null

    // Same keys and defaults as the app's UserSetting, WealthSetting, Wallet and unread models.
    val settings: LinkedHashMap<String, Any?> = owner?.settings ?: linkedMapOf(
        "noti_summary" to true, "push_enabled" to true, "live_enabled" to true,
        "quick_order_enabled" to true, "circle_enabled" to true, "visitor_enabled" to true,
        "hide_active" to false, "hide_location" to false, "hide_visit_record" to false,
        "hide_wealth_level" to false, "hide_fans_count" to false, "hide_visit_count" to false,
    )
    val wealthSettings: LinkedHashMap<String, Any?> = owner?.wealthSettings ?: linkedMapOf(
        "hide_room_join" to false, "hide_host_level" to false, "hide_lord_level" to false,
        "wealth_limit" to 0, "host_limit" to 0, "mystery_enabled" to false, "vip_seat" to false,
        "top_user" to "", "mystery_list" to null, "transfer" to "servicedesk",
    )
    val wallet: LinkedHashMap<String, Any?> = owner?.wallet ?: linkedMapOf(
        "income" to 0, "balance" to 0, "wealth" to 0, "host" to 0, "diamond" to 0,
        "service" to "", "withdraw" to "", "vip_expire" to null, "vip_product" to null,
        "can_renew" to false, "vip_effective_tag" to 0,
    )
    val unread = linkedMapOf<String, Any?>("visit" to 0, "group_apply" to 0, "circle_apply" to 0, "join_circle" to 0)
    val tops = ArrayList<String>()
    val mutes = ArrayList<String>()
    val remarks = LinkedHashMap<String, String>()
    var remarksTime = 0.0

    /** The mystery identity the user acts as in rooms: the one chosen, while mystery is on. */
    fun mysteryInUse(): Account? = mystery?.takeIf { it.id == mysteryId && wealthSettings["mystery_enabled"] == true }

    private fun hides(key: String) = settings[key] == true || wealthSettings[key] == true

    /**
     * The app's User JSON; phone, IM token and review actions only for the owner, auth_token only on login. Others
     * get no badge, level or count that the user hides.
     */
    fun view(self: Boolean, token: String? = null): Map<String, Any?> = linkedMapOf(
        "id" to id, "uid" to uid, "sid" to uid, "device_uid" to uid,
        "nickname" to nickname, "gender" to gender, "birthday" to birthday, "avatar" to avatar,
        "phone" to if (self) phone else null,
        "auth_token" to token,
        "last_active" to lastActive,
        "badges" to Wealth.badges(this).filter {
            self || !(it.startsWith("host_") && hides("hide_host_level") || it.startsWith("wealth_") && hides("hide_wealth_level"))
        },
        "im_id" to imId,
        "im_token" to if (self) imToken else null,
        "bio" to bio, "tags" to tags,
        "like_count" to likeCount, "be_like_count" to fansCount.takeIf { self || !hides("hide_fans_count") },
        "visit_count" to visitCount, "be_visited_count" to visitedCount.takeIf { self || !hides("hide_visit_count") },
        "id_authed" to idAuthed,
        "real_wealth_level" to Wealth.level(this),
        "is_mystery" to (owner != null),
        "gift_count" to GiftWall.giftCount(this),
        "gifts" to GiftWall.gifts(this),
        "share" to if (self) UserRoutes.inviteBanner(this) else null,
        "rules" to if (self) Updates.rulesAlert(this) else null,
        "post_admin" to if (self) PostRoutes.postAdmin(this) else null,
        "cmt_admin" to if (self) PostRoutes.postAdmin(this, "cmt_admin") else null,
        // The room the user is broadcasting in now.
        "playing_room" to RoomRoutes.roomOfOwner(this)?.takeIf { it.host != null }?.id,
    )
}

/** All server state; every request holds its lock. */
internal object Store {
    val accounts = LinkedHashMap<String, Account>()
    val byPhone = HashMap<String, Account>()
    val tokens = HashMap<String, Account>()
    val codes = HashMap<String, String>()
    val media = HashMap<String, Pair<String, ByteArray>>()
    val services = ArrayList<Map<String, Any?>>()
    val posts = ArrayList<Map<String, Any?>>()
    private var nextUid = 10001

    fun accountFor(phone: String): Account = byPhone.getOrPut(phone) {
        val uid = nextUid++
        Account(uid.toString(), uid, phone).also { accounts[it.id] = it }
    }

    /** [owner]'s mystery identity, made on first use with a 神秘人 nickname. */
    fun mysteryOf(owner: Account): Account = owner.mystery ?: nextUid++.let { uid ->
        Account(uid.toString(), uid, "", owner).also {
            it.nickname = "神秘人$uid"
            accounts[it.id] = it
            owner.mystery = it
        }
    }

    fun clear() = synchronized(this) {
        accounts.clear(); byPhone.clear(); tokens.clear(); codes.clear(); media.clear()
        services.clear(); posts.clear()
        Ledger.clear()
        GroupRoutes.clear()
        Lucky.clear(); RoomPKs.clear(); Music.clear(); Updates.clear()
        nextUid = 10001
    }
}

internal object AccountRoutes {

    // SMSCodeActivity clears the typed code on 2004, i.e. a wrong SMS code.
    private const val CODE_WRONG_SMS = 2004
    private const val CODE_WRONG_PASSWORD = 2005

    private val phoneRule = Regex("1\\d{10}")

    fun register(s: StubServer) {
        s.route("POST", "account/send_code/", auth = false) { c ->
            val phone = c.str("phone")?.trim() ?: ""
            if (!phoneRule.matches(phone)) throw ApiError(400, CODE_BAD_PARAMS, "请输入正确的手机号")
            Store.codes[phone] = (100000 + StubServer.random.nextInt(900000)).toString()
            null
        }

        s.route("POST", "account/login/", auth = false) { c -> login(c) }

        s.route("PUT", "account/edit/") { c -> edit(c, c.me) }

        s.route("PUT", "account/set_password/") { c ->
            val password = c.str("password")?.trim() ?: ""
            if (password.length < 6) throw ApiError(400, CODE_BAD_PARAMS, "密码至少6位")
            c.me.password = password
            c.me.view(true)
        }

        // Without im_id: the caller; with it: the account that IM id belongs to.
        s.route("GET", "user/") { c ->
            val imId = c.query["im_id"] ?: return@route c.me.view(true)
            val other = Store.accounts.values.firstOrNull { it.imId == imId } ?: throw notFound()
            other.view(other === c.me)
        }

        s.route("POST", "user/global_info/") { c ->
            val me = c.me
            linkedMapOf(
                "tops" to ArrayList(me.tops),
                "mutes" to ArrayList(me.mutes),
                "remarks" to linkedMapOf(
                    "timestamp" to me.remarksTime,
                    "clear" to false,
                    "list" to me.remarks.map { (userId, remark) -> mapOf("user_id" to userId, "remark" to remark) },
                ),
            )
        }

        s.route("GET", "user/{id}/user_settings/") { c -> own(c).settings }
        s.route("PUT", "user/{id}/user_settings/") { c -> merge(own(c).settings, c); c.me.settings }

        s.route("GET", "user/{id}/") { c ->
            val other = Store.accounts[c.vars["id"]] ?: throw notFound()
            other.view(other === c.me)
        }

        s.route("GET", "order/wallet/") { c ->
            Payments.expireVip(c.me)
            LinkedHashMap(c.me.wallet).apply { put("badges", Wealth.badges(c.me)); put("withdraw", Payments.withdrawPage()) }
        }
        s.route("GET", "order/total_count/") { c -> mapOf("count" to c.me.orderCount) }

        s.route("GET", "wealth/wealth_settings/") { c -> wealthSettings(c.me) }
        s.route("PUT", "wealth/wealth_settings/") { c ->
            merge(c.me.wealthSettings, c)
            c.str("mystery_id")?.let { if (it != Store.mysteryOf(c.me).id) throw notFound(); c.me.mysteryId = it }
            wealthSettings(c.me)
        }

        s.route("GET", "notification/unread/") { c -> c.me.unread }
    }

    private fun login(c: Call): Map<String, Any?> {
        if (c.body.has("flash_token")) {
            throw ApiError(400, CODE_BAD_PARAMS, "本机号码一键登录暂不可用，请使用验证码登录")
        }
        val phone = c.str("phone")?.trim() ?: ""
        if (!phoneRule.matches(phone)) throw ApiError(400, CODE_BAD_PARAMS, "请输入正确的手机号")
        val account = when {
            c.body.has("auth_code") -> {
                val code = Store.codes[phone]
                if (code == null || code != c.str("auth_code")?.trim()) {
                    throw ApiError(400, CODE_WRONG_SMS, "验证码错误，请重新输入")
                }
                Store.codes.remove(phone)
                // The first SMS login of a phone creates its account.
                Store.accountFor(phone)
            }
            c.body.has("password") -> {
                val account = Store.byPhone[phone]
                if (account?.password == null || account.password != c.str("password")) {
                    throw ApiError(400, CODE_WRONG_PASSWORD, "手机号或密码错误")
                }
                account
            }
            else -> throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        }
        val token = StubServer.newToken()
        Store.tokens[token] = account
        return account.view(true, token)
    }

    private fun edit(c: Call, me: Account): Map<String, Any?> {
        c.str("nickname")?.let {
            val nickname = it.trim()
            if (nickname.isEmpty() || nickname.length > 20) throw ApiError(400, CODE_BAD_PARAMS, "昵称需为1到20个字")
            me.nickname = nickname
        }
        c.str("gender")?.let {
            if (it != "b" && it != "g") throw ApiError(400, CODE_BAD_PARAMS, "性别只能是b或g")
            me.gender = it
        }
        c.str("birthday")?.let {
            if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(it)) throw ApiError(400, CODE_BAD_PARAMS, "生日格式应为yyyy-MM-dd")
            me.birthday = it
        }
        c.str("bio")?.let { me.bio = it }
        c.str("tags")?.let { me.tags = it }
        c.str("avatar")?.let { me.avatar = storeAvatar(me, it) }
        return me.view(true)
    }

    /** A data URI is kept as a file this server serves; any other value is taken as a URL. */
    internal fun storeAvatar(me: Account, value: String): String {
        if (!value.startsWith("data:")) return value
        val comma = value.indexOf(',')
        val header = if (comma < 0) "" else value.substring(5, comma)
        if (comma < 0 || !header.endsWith(";base64")) throw ApiError(400, CODE_BAD_PARAMS, "头像格式错误")
        val bytes = try {
            Base64.getMimeDecoder().decode(value.substring(comma + 1))
        } catch (e: IllegalArgumentException) {
            throw ApiError(400, CODE_BAD_PARAMS, "头像格式错误")
        }
        val mime = header.removeSuffix(";base64").ifEmpty { "application/octet-stream" }
        val ext = if (mime == "image/png") "png" else "jpg"
        val name = "avatar/${me.id}-${++me.avatarVersion}.$ext"
        Store.media[name] = mime to bytes
        return StubServer.rootUrl + "media/" + name
    }

    /** [me]'s live settings, listing their mystery identity while mystery is on. */
    private fun wealthSettings(me: Account) = LinkedHashMap(me.wealthSettings).apply {
        if (me.wealthSettings["mystery_enabled"] != true) return@apply
        val m = Store.mysteryOf(me)
        put("mystery_list", listOf(linkedMapOf(
            "id" to m.id, "user_id" to m.id, "nickname" to m.nickname, "use" to (m === me.mysteryInUse()),
            "wealth" to Ledger.amount(me, "wealth"), "uid" to m.uid, "sid" to m.uid, "device_uid" to m.uid,
        )))
    }

    private fun own(c: Call): Account {
        if (c.vars["id"] != c.me.id) throw forbidden()
        return c.me
    }

    /** Sets the known keys of [target] from the body, keeping each value's type; nulls are skipped. */
    private fun merge(target: MutableMap<String, Any?>, c: Call) {
        val changes = HashMap<String, Any>()
        for ((key, value) in c.body.entrySet()) {
            if (!target.containsKey(key) || value.isJsonNull) continue
            changes[key] = typed(target[key], value) ?: continue
        }
        // Applied only once every value has been read, so a bad one changes nothing.
        target.putAll(changes)
    }

    private fun typed(old: Any?, value: JsonElement): Any? = try {
        when (old) {
            is Boolean -> value.asBoolean
            is Int -> value.asInt
            is String -> value.asString
            else -> null
        }
    } catch (e: Exception) {
        throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
    }
}
