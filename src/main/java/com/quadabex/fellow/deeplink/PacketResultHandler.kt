/*
 * Shows results for the packet named by the id query parameter. They appear either inside the
 * current ChatRoomActivity or in a new PacketResultsActivity, and CODE_SUCCESS is reported in both
 * cases.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.packet.PacketResultsActivity

class PacketResultHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // Without an id nothing opens and CODE_BAD_REQUEST is reported.
        val packetId = request.uri.getQueryParameter("id") ?: return callback.onComplete(UriResult.CODE_BAD_REQUEST)
        val activity = request.getContext().getActivity()
        if (activity is ChatRoomActivity) {
            activity.showPacketsFromDeeplink(packetId)
        } else {
            PacketResultsActivity.start(request.getContext(), packetId)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }

}
