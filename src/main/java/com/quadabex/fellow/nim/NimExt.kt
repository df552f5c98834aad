package com.quadabex.fellow.nim

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.NimGroup
import com.quadabex.fellow.model.NimGroupInvite
import com.quadabex.fellow.model.NimNotificationAttach
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.toMap
import com.quadabex.fellow.model.toNimGroup
import com.quadabex.fellow.model.toNimGroupInvite
import com.quadabex.fellow.model.toNimUser
import com.quadabex.fellow.model.toUser
import com.quadabex.fellow.util.GsonUtil
import org.json.JSONObject

/**
 * The notification a message without remote extension carries in its attachment JSON (group,
 * html, my_html); null when it names none of them.
 */
fun IMMessage.attach(): NimNotificationAttach? {
    val json = try {
        JSONObject(attachStr ?: return null)
    } catch (e: Exception) {
        return null
    }
    val data = json.optJSONObject("data") ?: json
    val group = data.optJSONObject("group")?.let {
        NimGroup(it.optString("id"), it.optString("name"), it.optString("avatar"))
    }
    val attach = NimNotificationAttach(
        group,
        if (data.has("html")) data.optString("html") else null,
        if (data.has("my_html")) data.optString("my_html") else null
    )
    return if (attach.isValid()) attach else null
}

fun IMMessage.groupInvite(): NimGroupInvite? =
    (remoteExtension?.get("group_invite") as? HashMap<*, *>)?.toNimGroupInvite()

/** The sender as the message's remote extension describes it. */
fun IMMessage.fromUser(): User? =
    (remoteExtension?.get("from_user") as? HashMap<*, *>)?.toNimUser()?.toUser()

/** The group NimLib.updateGroupContact stored on a group session. */
fun RecentContact.group(): NimGroup? =
    (extension?.get("group") as? HashMap<*, *>)?.toNimGroup()

/** Someone @-ed the user in this group session since it was last opened. */
fun RecentContact.hasAt(): Boolean = extension?.get("at") == true

/** A red packet came in this session since it was last opened. */
fun RecentContact.hasPacket(): Boolean = extension?.get("packet") == true

/** Clears the @ and red packet flags of a session, as when it is opened. */
fun NimLib.markAtRead(recentContact: RecentContact) {
    if (!recentContact.hasAt() && !recentContact.hasPacket()) return
    recentContact.extension = HashMap(recentContact.extension ?: emptyMap()).apply {
        remove("at")
        remove("packet")
    }
    msgService.updateRecentAndNotify(recentContact)
}

/** Redraws a session's row, e.g. after its stick or mute setting changed. */
fun NimLib.notifyContactUpdate(imId: String, sessionType: SessionTypeEnum) {
    getContact(imId, sessionType)?.let { msgService.updateRecentAndNotify(it) }
}

/** Reloads the conversation list when forced or never loaded. */
fun NimLib.reloadConversationIfNeeded(force: Boolean) {
    if (force || conversations.value == null) {
        reloadConversations()
    }
}

/**
 * Keeps the group's stick and mute settings and stores the group on its session (if there is one),
 * as "group" for the list row and "raw_group" (JSON) for the chat screen.
 */
fun NimLib.updateGroupContact(group: DataGroup) {
    val tid = group.tid ?: return
    group.settings?.let { settings ->
        settings.stick?.let { UserRemarkManager.updateChatStick(tid, it) }
        settings.mute?.let { UserRemarkManager.updateChatMute(tid, it) }
    }
    val contact = getContact(tid, SessionTypeEnum.Team) ?: return
    contact.extension = HashMap(contact.extension ?: emptyMap()).apply {
        put("group", group.toNimGroup().toMap())
        put("raw_group", GsonUtil.toJson(group))
    }
    msgService.updateRecentAndNotify(contact)
}
