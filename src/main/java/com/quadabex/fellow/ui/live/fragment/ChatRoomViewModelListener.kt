/*
 * Callbacks a chat-room view model sends to its screen. Most reload methods receive the whole
 * RoomSession, so each part of the UI redraws from one snapshot. Message callbacks pass the new or
 * changed item together with the full message list. ChatRoomLiveViewModel forwards onNewPKInvite
 * here after pruning invalid invites.
 */
package com.quadabex.fellow.ui.live.fragment

import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MessagePKInvite
import com.quadabex.fellow.model.MessageRevoke
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomSession

interface ChatRoomViewModelListener {
    fun reloadRoom(r: Room)
    fun reloadCallList(s: RoomSession)
    fun reloadSeatQueue(s: RoomSession)
    fun onNewSeatQueue()
    fun reloadSeats(s: RoomSession)
    fun reloadRoleList(s: RoomSession)
    fun reloadTopRanks(s: RoomSession)
    fun reloadPlayMode(s: RoomSession)
    fun reloadMute(s: RoomSession)
    fun reloadEnableCall(s: RoomSession)
    fun reloadQueueTypes(s: RoomSession)
    fun reloadPK(s: RoomSession)
    fun reloadRank(s: RoomSession)
    fun reloadPlayingUser(s: RoomSession)
    fun reloadVisitOnlineCount(s: RoomSession)
    fun reloadFinished(s: RoomSession, reloadMessage: Boolean)

    fun onReloadMessages(all: List<MessageEntity>)
    fun onNewMessage(msg: MessageEntity, all: List<MessageEntity>)
    fun onNewBarrageMessage(msg: MessageEntity)
    fun revokeMessage(revoke: MessageRevoke, all: List<MessageEntity>)
    fun onReloadRedBags(list: List<DataPacket>)
    fun onKickedOut(text: String)
    fun onNewPKInvite(invite: MessagePKInvite)
    fun onPKAgain(msg: MessageEntity)
    fun reloadRoomFavorite(fromRoom: Boolean)
    fun reloadRoomAnnouncement()
    fun onHistoryMessages(list: List<MessageEntity>, playGift: Boolean, all: List<MessageEntity>)
}
