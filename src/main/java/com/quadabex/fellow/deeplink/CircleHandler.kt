/*
 * Opens a circle's detail screen from a deeplink. The circle id comes from the path, a progress
 * dialog covers the circleDetail request, and the loaded circle is passed to CircleDetailActivity.
 * The router gets 400 without an id, 200 after the screen starts, and CODE_ERROR after the failure
 * message is toasted.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.circle.CircleDetailActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

// 圈子详情：taowo://circle/{圈子id}/
class CircleHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The circle id is the first non-empty path segment.
        val circleId = request.uri.path?.split("/")?.firstOrNull { it.isNotEmpty() }
        if (circleId.isNullOrEmpty()) {
            callback.onComplete(400)
            return
        }
        // Both the success branch and the error branch dismiss the dialog before calling back, so
        // the dialog closes whichever way the request ends.
        val dialog = ProgressDialogBuilder.build(request.getContext())
        dialog.show()
        ApiService.api.circleDetail(circleId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                dialog.dismiss()
                CircleDetailActivity.start(request.getContext(), it)
                callback.onComplete(200)
            }, {
                dialog.dismiss()
                ToastUtil.showError(it.message ?: "")
                callback.onComplete(UriResult.CODE_ERROR)
            })
    }
}
