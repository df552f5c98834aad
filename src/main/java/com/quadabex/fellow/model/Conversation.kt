/*
 * Wraps an IM SDK RecentContact as a row model for the conversation list. Mute and stick flags
 * come from UserRemarkManager at construction. The caller must set latestMessage before reading
 * content, user or group, because parseMsg runs lazily on the first such read and caches its
 * result. Parsing builds a display string from the message extension or attachment, then adds HTML
 * font-tagged prefixes for red packets, mentions and the unread count of muted chats.
 */
package com.quadabex.fellow.model

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.nim.attach
import com.quadabex.fellow.nim.group
import com.quadabex.fellow.nim.groupInvite
import com.quadabex.fellow.nim.hasAt
import com.quadabex.fellow.nim.hasPacket
import com.quadabex.fellow.util.HtmlUtil

class Conversation(recentContact: RecentContact) {
    var recentContact: RecentContact = recentContact
    var latestMessage: IMMessage? = null
    var contactId: String = recentContact.contactId

    var isMute = false
    var isStick = false
    /**
     * sortValue adds time again for stuck chats. A time of 1000 gives 2000 when stuck and 1000
     * otherwise.
     */
    var time = recentContact.time

    var unread = recentContact.unreadCount
    var unreadNotify: Int = 0

    // 排序值
    val sortValue: Long
        get() = time + if (isStick) time else 0L

    /**
     * Starts as the contact's own summary and changes only once parseMsg runs.
     */
    private var _content = recentContact.content

    private var _user: NimUser? = null
    private var _group: NimGroup? = null
    private var parsed = false
    private var attach: NimNotificationAttach? = null

    init {
        isMute = UserRemarkManager.isChatMute(contactId)
        isStick = UserRemarkManager.isChatStick(contactId)
        // unreadNotify stays 0 for muted chats. unread is still kept and shown as a prefix at the
        // end of parseMsg.
        if (!isMute) {
            unreadNotify = unread
        }
    }

    val content: String
        get() {
            parseMsg()
            return _content
        }

    val user: NimUser?
        get() {
            parseMsg()
            return _user
        }

    val group: NimGroup?
        get() {
            parseMsg()
            return _group
        }

    private fun parseMsg() {
        if (parsed) {
            return
        }

        // With no message, parsed stays false, so a later read retries once latestMessage is set.
        val latestMessage = latestMessage ?: return

        parsed = true

        val ext = latestMessage.remoteExtension
        val isTeam = latestMessage.sessionType == SessionTypeEnum.Team

        _group = recentContact.group()

        if (ext == null) {
            // 可能是无消息内容的通知消息
            attach = latestMessage.attach()
            // Attachment HTML is preferred over the contact summary. Any '<' in the result
            // triggers conversion to plain text.
            _content = if (attach?.html.isNullOrEmpty()) recentContact.content else attach?.html ?: ""
            if (_content.contains('<')) {
                // 含html内容，转成文本
                _content = HtmlUtil.toText(_content)
            }
            _group = _group ?: attach?.group
        } else {
            // Incoming messages take the user from from_user, and outgoing ones from to_user.
            _user = (if (latestMessage.direct == MsgDirectionEnum.In) {
                ext["from_user"] as? HashMap<*, *>
            } else {
                ext["to_user"] as? HashMap<*, *>
            })?.toNimUser()
            // A group already found on the contact wins over the one in the extension.
            _group = _group ?: (ext["group"] as? HashMap<*, *>)?.toNimGroup()

            if (latestMessage.msgType == MsgTypeEnum.tip) {
                // TIP提醒消息
                _content = (ext["html"] as? String)?.takeIf { it.isNotEmpty() }?.let { HtmlUtil.toText(it) } ?: latestMessage.content ?: "[提醒消息]"
            } else {
                val gift = ext["gift"] as? HashMap<*, *>
                val userLink = ext["user_link"] as? HashMap<*, *>
                val packet = ext["red_packet"] as? HashMap<*, *>
                val groupInvite = latestMessage.groupInvite()
                if (packet != null) {
                    // In one-to-one chats that have a packet, the text is left empty because the
                    // packet prefix added below already shows it.
                    _content = if (!isTeam && recentContact.hasPacket()) {
                        ""
                    } else {
                        "[红包]"
                    }
                } else if (gift != null) {
                    // For one-to-one chats, a gift named Rose with count 3 gives "[Rose]X3".
                    _content = if (isTeam) {
                        latestMessage.content
                    } else {
                        "[" + gift["name"] + "]X" + gift["count"]
                    }
                } else if (userLink != null) {
                    var text = (userLink["prefix"] as? String) ?: ""
                    text = if (text.isNotEmpty()) "<font color='#2395FE'>$text</font>" else ""
                    _content = text
                    _content = text + (userLink["text"] as? String ?: "")
                } else if (groupInvite != null) {
                    groupInvite.title?.let { _content = it }
                }

                // Team rows put the sender's name in front, for example "Ann: hello".
                if (isTeam) {
                    if (ext["from_user"] is HashMap<*, *>) {
                        (ext["from_user"] as? HashMap<*, *>)?.toNimUser()?.let {
                            _content = "${it.name}: $_content"
                        }
                    }
                }
            }
        }

        // Each prefix goes in front of the text, so the last one added appears first. A muted team
        // chat with a mention, a packet and 3 unread reads: count, mention, packet, then the text.
        if (recentContact.hasPacket()) {
            _content = "<font color='#F74C31'>[${if (isTeam) "群红包" else "红包"}]</font>$_content"
        }

        if (isTeam && recentContact.hasAt()) {
            _content = "<font color='#F74C31'>[有人@你]</font>$_content"
        }

        if (isMute && unread > 0) {
            _content = "<font color='#2395FE'>[${unread}条]</font>$_content"
        }
    }
}
