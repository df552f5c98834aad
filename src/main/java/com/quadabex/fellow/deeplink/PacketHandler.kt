/*
 * Resolves a packet link from its id query parameter. When the request's context resolves to a
 * ChatRoomActivity, the packet id is handed to that screen directly. Otherwise the packet detail
 * is fetched with a HUD from showHUD and errors from toastError, and OpenPacketActivity is started
 * with the result.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.packet.OpenPacketActivity

class PacketHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // A missing id ends the request with CODE_BAD_REQUEST. The return passes out the Unit from
        // onComplete.
        val packetId = request.uri.getQueryParameter("id") ?: return callback.onComplete(UriResult.CODE_BAD_REQUEST)
        val activity = request.getContext().getActivity()
        if (activity is ChatRoomActivity) {
            // This branch reports success at once, with no network call.
            activity.showPacketsFromDeeplink(packetId)
            callback.onComplete(UriResult.CODE_SUCCESS)
        } else {
            // Here the callback completes only inside the subscribe handlers, so the code reported
            // follows the fetch result.
            ApiService.api.packetDetail(packetId, true)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(request.getContext())
                .toastError()
                .subscribe({
                    OpenPacketActivity.start(request.getContext(), it)
                    callback.onComplete(UriResult.CODE_SUCCESS)
                }) {
                    // errors are already shown by toastError()
                    callback.onComplete(UriResult.CODE_ERROR)
                }
        }

    }

}
