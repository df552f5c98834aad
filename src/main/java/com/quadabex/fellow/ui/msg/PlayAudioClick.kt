/*
 * Plays an audio message when it is clicked. A received message is first flagged as played, its
 * marker view is hidden, and it is passed to NimLib.updateMessage; playback then starts through
 * the adapter's audioHelper.
 */
package com.quadabex.fellow.ui.msg

import android.graphics.drawable.AnimationDrawable
import android.view.View
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.nim.NimLib
import com.quadabex.taowo.R

internal 
class PlayAudioClick(private val message: IMMessage, private val itemView: View, private val adapter: ChatAdapter, private val attachment: AudioAttachment, private val drawable: AnimationDrawable): () -> Unit {
    override fun invoke() {
        // 如果是接收的消息，将消息的 isPlayed 设置为 true
        if (message.direct == MsgDirectionEnum.In) {
            val map = mapOf("isPlayed" to true)
            message.localExtension = map
            itemView.findViewById<View>(R.id.isPlayedView).gone()
            NimLib.updateMessage(message)
        }
        // Prefers the local file path and falls back to the remote url when the path is null. The
        // message uuid and the animation drawable go to start along with it.
        adapter.audioHelper.apply {  start(message.uuid, attachment.path ?: attachment.url, drawable) }
    }
}
