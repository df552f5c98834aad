/*
 * Opens the user detail screen for a message's sender. Outgoing messages show the cached current
 * user, and incoming messages show the user returned by fromUser.
 */
package com.quadabex.fellow.ui.msg

import android.view.View
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.nim.fromUser
import com.quadabex.fellow.ui.user.UserDetailActivity

internal 
class OpenUserDetail(private val message: IMMessage, private val view: View): () -> Unit {
    override fun invoke() {
        if (message.direct == MsgDirectionEnum.Out) {
            CacheManager.getUser()?.let {
                UserDetailActivity.start(view.context, it)
            }
        } else  {
            // Incoming messages in sessions whose id ends with "admin" open nothing. A null cached
            // user or a null sender also opens nothing.
            if (!message.sessionId.endsWith("admin")) {
                message.fromUser()?.let {
                    UserDetailActivity.start(view.context, it)
                }
            }
        }
    }
}
