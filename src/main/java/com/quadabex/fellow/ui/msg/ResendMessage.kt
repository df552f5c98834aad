/*
 * Resends a message through NimLib, marks it as sending, and refreshes only the adapter row at the
 * captured position so the new status shows.
 */
package com.quadabex.fellow.ui.msg

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.nim.NimLib

internal 
class ResendMessage(private val message: IMMessage, private val adapter: ChatAdapter, private val position: Int): () -> Unit {
    override fun invoke() {
        NimLib.sendMessage(message, true)
        message.status = MsgStatusEnum.sending
        adapter.notifyItemChanged(position)
    }

}
