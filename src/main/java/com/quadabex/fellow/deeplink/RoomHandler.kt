/*
 * Opens ChatRoomActivity for the room id in the URI's last path segment and passes along a
 * gift-push flag read from the request's fields.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.live.ChatRoomActivity

class RoomHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        request.uri.lastPathSegment?.let {
            // A missing from_gift_push field, or one that is not a Boolean, counts as false.
            val isFromGiftPush = request.fields["from_gift_push"] as? Boolean ?: false
            ChatRoomActivity.start(request.context, it, isFromGiftPush)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

    override fun shouldHandle(request: UriRequest): Boolean = true
}
