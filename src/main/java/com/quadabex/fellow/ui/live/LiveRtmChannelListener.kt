/*
 * Listens to one RTM channel and forwards its text messages to LiveCenter. A message is handled
 * only while channelId matches LiveCenter's current room. Its text is parsed as JSON into a
 * MessageEntity, and volume messages are dropped. Messages from a numeric user id, or that fail
 * isValidMessage, are posted to the fakeMessage API instead of LiveCenter.onNewMessage. Every
 * other callback does nothing.
 */
package com.quadabex.fellow.ui.live

import android.util.Log
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GsonUtil
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmFileMessage
import io.agora.rtm.RtmImageMessage
import io.agora.rtm.RtmMessage

class LiveRtmChannelListener(private val channelId: String) : RtmChannelListener {
    override fun onMemberCountUpdated(i: Int) {}

    override fun onAttributesUpdated(list: List<RtmChannelAttribute>) {}

    override fun onMessageReceived(rtmMessage: RtmMessage?, rtmChannelMember: RtmChannelMember?) {
        // Ensure that the message is sent to the correct channel
        if (channelId != LiveCenter.currentRoom?.id) {
            return
        }
        try {
            rtmMessage?.let { message ->
                Log.d("LiveCenter", "OnMessage:${rtmChannelMember?.userId}:${message.text}")
                // Malformed JSON throws here and ends in the catch below, so the message is
                // dropped.
                val entity = GsonUtil.gson.fromJson(message.text, MessageEntity::class.java)

                if (entity.type == "volume") {
                    return
                }
                // With no member the sender check is skipped and the message is delivered.
                rtmChannelMember?.let { member ->
                    val userId = member.userId
                    // For example, user id "12345" parses as an integer and is always reported,
                    // while "abc" is reported only when the entity is invalid.
                    if (userId.toIntOrNull() != null || !entity.isValidMessage()) {
                        ApiService.api.fakeMessage(
                            LiveCenter.currentRoom?.id ?: "",
                            mapOf("message" to message.text, "user_id" to userId),
                        ).compose(RxSchedulers.ioMapMain())
                            .subscribe({}, {})
                        return
                    }
                }
                LiveCenter.onNewMessage(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMemberJoined(rtmChannelMember: RtmChannelMember) {}

    override fun onMemberLeft(rtmChannelMember: RtmChannelMember) {}

    override fun onFileMessageReceived(rtmFileMessage: RtmFileMessage, rtmChannelMember: RtmChannelMember) {}

    override fun onImageMessageReceived(rtmImageMessage: RtmImageMessage, rtmChannelMember: RtmChannelMember) {}
}
