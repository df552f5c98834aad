/*
 * Converts chat users, groups and gifts between loosely typed maps, JSON, the app's User and
 * DataGroup types, and maps sent back out. Map and JSON readers replace missing or wrongly typed
 * entries with defaults rather than failing. Display names come from remark, which prefers a
 * remark stored in UserRemarkManager over the user's own name.
 */
@file:JvmName("NimUserKt")

package com.quadabex.fellow.model

import com.quadabex.fellow.manager.UserRemarkManager
import org.json.JSONObject

/**
 * The name falls back to the "nickname" key. For example, {"nickname":"A","uid":5} gives id "",
 * name "A", gender "", uid 5 and empty badges. A uid stored as anything other than Int becomes 0.
 */
fun HashMap<*, *>.toNimUser(): NimUser {
    val badges = this["badges"] as? ArrayList<String>
    return NimUser(
            id = this["id"] as? String ?: "",
            name = this["name"] as? String ?: this["nickname"] as? String,
            gender = this["gender"] as? String ?: "",
            avatar = this["avatar"] as? String,
            badges = badges ?: ArrayList(),
            uid = this["uid"] as? Int ?: 0)
}

fun HashMap<*, *>.toNimGroupInvite(): NimGroupInvite = NimGroupInvite(this["title"] as? String ?: "", this["group_id"] as? String, this["invite_id"] as? String ?: "", this["avatar"] as? String)

fun HashMap<*, *>.toNimGroup(): NimGroup = NimGroup(this["id"] as? String ?: "", this["name"] as? String, this["avatar"] as? String)

/**
 * uid is not written to the map, and null gender, avatar or badges become "" or an empty list.
 */
fun NimUser.toMap(): HashMap<String, Any?> {
    val ret = HashMap<String, Any?>()
    ret["id"] = id
    ret["name"] = name
    ret["gender"] = gender ?: ""
    ret["avatar"] = avatar ?: ""
    ret["badges"] = badges ?: ArrayList<String>()
    return ret
}

/**
 * A user with id "7", name "Bo" and an empty or missing remark returns "Bo". A null name gives "".
 */
fun NimUser.remark(): String {
    val ret = UserRemarkManager.userRemarkMap[id]
    return if (ret.isNullOrEmpty()) name ?: "" else ret
}

/**
 * Missing keys become "" and a missing uid becomes 0. Non-string badge entries are converted
 * through optString.
 */
fun JSONObject.toNimUser(): NimUser {
    val badges = arrayListOf<String>()
    optJSONArray("badges")?.let {
        for (i in 0 until it.length()) {
            badges.add(it.optString(i))
        }
    }

    return NimUser(optString("id"),
            optString("name"),
            optString("gender"),
            optString("avatar"),
            badges,
            optInt("uid"))
}

fun NimUser.toUser(): User {
    return User(id = id, nickname = name
            ?: "", gender = gender ?: "", avatar = avatar, uid = uid ?: 0, badges = badges)
}

fun User.toNimUser(): NimUser {
    return NimUser(id = id, name = nickname, gender = gender, avatar = avatar, badges = badges, uid = uid)
}

fun DataGroup.toNimGroup(): NimGroup {
    return NimGroup(id, name, avatar)
}

fun NimGroup.toGroup(): DataGroup {
    return DataGroup(id ?: "", name ?: "", avatar)
}

fun NimGroup.toMap(): HashMap<String, Any?> {
    val ret = HashMap<String, Any?>()
    ret["id"] = id
    ret["name"] = name
    ret["avatar"] = avatar ?: ""
    return ret
}

/**
 * count defaults to 1, while gold and charm default to 0. Nested "to" and "from" maps go through
 * the map-to-NimUser path, so their missing fields take those defaults.
 */
fun HashMap<*, *>.toGift(): Gift {
    return Gift(id = this["id"] as? String ?: "",
            name = this["name"] as? String ?: "",
            icon = this["icon"] as? String ?: "",
            gold = this["gold"] as? Int ?: 0,
            count = this["count"] as? Int ?: 1,
            charm = this["charm"] as? Int ?: 0,
            animation = this["animation"] as? String,
            type = this["type"] as? String,
            auto_play = this["auto_play"] as? Boolean ?: false,
            to = (this["to"] as? HashMap<*, *>)?.toNimUser()?.toUser(),
            from = (this["from"] as? HashMap<*, *>)?.toNimUser()?.toUser(),
            effect = this["effect"] as? String,
            my_effect = this["my_effect"] as? String,
            hud_name = this["hud_name"] as? String,
            hud_icon = this["hud_icon"] as? String)
}
