/*
 * Opens the site-wide red packet named in the link path. It loads the packet's details with a
 * loading HUD and an error toast, then shows them in a dialog.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.packet.GlobalPacketDialog

/**
 * 全站红包
 */
class GlobalPacketHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The id is the first non-empty path segment. For example, "/42/x" splits into "", "42"
        // and "x", which yields "42".
        val packetId = request.uri.path?.split("/")?.find { it.isNotEmpty() }
        if (packetId.isNullOrEmpty()) {
            callback.onComplete(UriResult.CODE_BAD_REQUEST)
            return
        }
        ApiService.api.getGlobalPacketDetail(packetId)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(request.context)
            .toastError()
            .subscribe({
                GlobalPacketDialog.newInstance(it, packetId)
                    .show(request.context)
            }, {
            })
        // OK is reported right after the request starts, so a failed load still counts as handled.
        callback.onComplete(UriResult.CODE_OK)
    }
}
