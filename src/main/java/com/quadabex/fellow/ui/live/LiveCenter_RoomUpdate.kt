/*
 * Routes live-room command messages and merges partial room-session updates into the current
 * RoomSession. onCommandMessage drops messages until a session exists. It picks a branch by
 * message type and pushes that branch's payload onto a matching stream. Session commands go
 * through handleCmdUpdates, which copies onto the current session only the keys present in the
 * JSON and records what changed in a LiveSessionUpdates. Each result is published on
 * sessionUpdateStream as a pair of the session and its changed fields, so observers can call
 * hasField before redrawing; clearPK and onUpdateUserLike publish local edits the same way.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MessageRevoke
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.util.GsonUtil
import org.json.JSONException
import org.json.JSONObject

internal fun LiveCenter.onCommandMessage(message: MessageEntity) {
    // Any message that arrives before a session exists is dropped, session commands included.
    if (currentRoomSession == null) return
    // Type strings that from() does not know are ignored silently.
    val type = LiveMessageType.from(message.type) ?: return
    when (type) {
        LiveMessageType.cmdSession -> {
            val data = message.data ?: return
            // Malformed JSON is printed and dropped, and no update is published.
            try {
                val jsonObject = JSONObject(data)
                handleCmdUpdates(jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        LiveMessageType.cmdDeeplink -> {
            val deeplink = message.deeplink ?: return
            deeplinkMessageStream.onNext(deeplink)
        }
        LiveMessageType.cmd_revoke -> {
            val data = message.data ?: return
            val bean = GsonUtil.fromJson(data, MessageRevoke::class.java)
            revokeMessageStream.onNext(bean)
        }
        LiveMessageType.cmd_pk_invite -> {
            val pk = message.pk_invite ?: return
            pkInviteMessageStream.onNext(pk)
        }
        LiveMessageType.cmd_pk_cancel -> {
            val pk = message.pk_invite ?: return
            pkCancelMessageStream.onNext(pk)
        }
        LiveMessageType.cmd_pk_again -> {
            pkAgainMessageStream.onNext(message)
        }
        LiveMessageType.cmd_pk_match -> {
            val match = message.pk_match ?: return
            pkMatchMessageStream.onNext(match)
        }
        else -> {}
    }
}

internal fun LiveCenter.handleCmdUpdates(jsonObject: JSONObject) {
    // The payload is read twice: once as a full RoomSession for its values, and once for its key
    // list, so fields absent from the JSON never overwrite current values.
    val session = GsonUtil.fromJson(jsonObject.toString(), RoomSession::class.java)
    // With no current session, the parsed one is adopted whole and published with ALL, so every
    // hasField check returns true.
    if (currentRoomSession == null) {
        currentRoomSession = session
        sessionUpdateStream.onNext(session to LiveSessionUpdates.ALL)
        return
    }
    // This local shadows the property, but it is the same object, so every assignment below edits
    // the shared session in place.
    val currentRoomSession = currentRoomSession!!
    // Example: for {"mute":true,"online_count":12} with mute already false, mute and online_count
    // are copied and updates holds MUTE and VISIT_ONLINE_COUNT; unrecognized keys are skipped.
    val keys: Iterator<String> = jsonObject.keys()
    val updates = LiveSessionUpdates()
    while (keys.hasNext()) {
        when (keys.next()) {
            "mute" -> {
                // Only mute is compared first; it is flagged only when it actually changed.
                if (currentRoomSession.mute != session.mute) {
                    currentRoomSession.mute = session.mute
                    updates.addField(LiveSessionUpdates.Field.MUTE)
                }
            }
            "favorite" -> {
                // A null favorite copies nothing but still flags FAVORITE; a non-null value is
                // also mirrored onto currentRoom as an Int.
                session.favorite?.toInt()?.let { favorite ->
                    currentRoom?.favorite = favorite
                    currentRoomSession.favorite = favorite
                }
                updates.addField(LiveSessionUpdates.Field.FAVORITE)
            }
            "online_count" -> {
                // online_count and visit_count both raise the same VISIT_ONLINE_COUNT flag.
                currentRoomSession.online_count = session.online_count
                updates.addField(LiveSessionUpdates.Field.VISIT_ONLINE_COUNT)
            }
            "user" -> {
                currentRoomSession.user = session.user
                updates.addField(LiveSessionUpdates.Field.PLAYING_USER)
            }
            "visit_count" -> {
                currentRoomSession.visit_count = session.visit_count
                updates.addField(LiveSessionUpdates.Field.VISIT_ONLINE_COUNT)
            }
            "enable_call" -> {
                currentRoomSession.enable_call = session.enable_call
                updates.addField(LiveSessionUpdates.Field.ENABLE_CALL)
            }
            "seat_list" -> {
                currentRoomSession.seat_list = session.seat_list
                updates.addField(LiveSessionUpdates.Field.SEAT_LIST)
            }
            "play_mode" -> {
                currentRoomSession.play_mode = session.play_mode
                updates.addField(LiveSessionUpdates.Field.PLAY_MODE)
            }
            "queue_types" -> {
                currentRoomSession.queue_types = session.queue_types
                updates.addField(LiveSessionUpdates.Field.QUEUE_TYPES)
            }
            "seat_queue" -> {
                currentRoomSession.seat_queue = session.seat_queue
                updates.addField(LiveSessionUpdates.Field.SEAT_QUEUE)
            }
            "call_list" -> {
                currentRoomSession.call_list = session.call_list
                updates.addField(LiveSessionUpdates.Field.CALL_LIST)
            }
            "role_list" -> {
                currentRoomSession.role_list = session.role_list
                updates.addField(LiveSessionUpdates.Field.ROLE_LIST)
            }
            "announcement" -> {
                // As with favorite, the announcement is mirrored onto currentRoom and is flagged
                // even when null.
                session.announcement?.let { announcement ->
                    currentRoom?.announcement = announcement
                    currentRoomSession.announcement = announcement
                }
                updates.addField(LiveSessionUpdates.Field.ANNOUNCEMENT)
            }
            "rank" -> {
                currentRoomSession.rank = session.rank
                updates.addField(LiveSessionUpdates.Field.RANK)
            }
            "host_rank" -> {
                currentRoomSession.host_rank = session.host_rank
                updates.addField(LiveSessionUpdates.Field.HOST_RANK)
            }
            "top_ranks" -> {
                currentRoomSession.top_ranks = session.top_ranks
                updates.addField(LiveSessionUpdates.Field.TOP_RANKS)
            }
            "pk" -> {
                currentRoomSession.pk = session.pk
                updates.addField(LiveSessionUpdates.Field.PK)
            }
            "finished" -> {
                currentRoomSession.finished = session.finished
                updates.addField(LiveSessionUpdates.Field.FINISHED)
            }
        }
    }
    // This is published even when updates is empty, for example when only mute was sent and it was
    // unchanged.
    sessionUpdateStream.onNext(currentRoomSession to updates)
}

internal fun LiveCenter.clearPK() {
    // With no session, nothing is cleared, but the pair is still emitted with a null session.
    currentRoomSession?.pk = null
    sessionUpdateStream.onNext(currentRoomSession to LiveSessionUpdates(LiveSessionUpdates.Field.PK))
}

internal fun LiveCenter.onUpdateUserLike(isLike: Boolean) {
    // The update is emitted only when the like state really flips, and nothing happens without a
    // session or user.
    currentRoomSession?.user?.let { user ->
        if (user.is_like != isLike) {
            user.is_like = isLike
            sessionUpdateStream.onNext(currentRoomSession to LiveSessionUpdates(LiveSessionUpdates.Field.PLAYING_USER))
        }
    }
}
