/*
 * Opens a private chat from a deeplink. It takes the user id from the path, shows a progress
 * dialog while userDetail loads, and then starts the chat screen with the loaded user. The router
 * hears 400 when there is no id, 200 after the screen starts, and CODE_ERROR after a toast when
 * the request fails.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

// 私聊：taowo://chat/{用户id}/
class ChatHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The user id is the first non-empty path segment.
        val userId = request.uri.path?.split("/")?.firstOrNull { it.isNotEmpty() }
        if (userId.isNullOrEmpty()) {
            callback.onComplete(400)
            return
        }
        val dialog = ProgressDialogBuilder.build(request.getContext())
        dialog.show()
        ApiService.api.userDetail(userId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                dialog.dismiss()
                BaseChatActivity.start(request.getContext(), it)
                callback.onComplete(200)
            }, {
                dialog.dismiss()
                ToastUtil.showError(it.message ?: "")
                callback.onComplete(UriResult.CODE_ERROR)
            })
    }
}
