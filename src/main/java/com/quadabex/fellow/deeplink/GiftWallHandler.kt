/*
 * Opens a user's gift wall from a link. It reads the user_id and gift_id query parameters and
 * fetches that user's details behind a progress dialog, then starts the gift wall screen with
 * them. The router callback completes only when the request ends: OK on success, or ERROR after
 * the dialog closes and an error toast is shown.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.wealth.GiftWallActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

/**
 * 礼物墙
 */
class GiftWallHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // A missing user_id becomes an empty string and is still sent. A missing gift_id stays
        // null and is passed on as null.
        val userId = request.uri.getQueryParameter("user_id") ?: ""
        val giftId = request.uri.getQueryParameter("gift_id")

        val dialog = ProgressDialogBuilder.build(request.context)
        dialog.show()
        ApiService.api.userDetail(userId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                dialog.dismiss()
                GiftWallActivity.start(request.context, it, giftId)
                callback.onComplete(UriResult.CODE_OK)
            }, {
                dialog.dismiss()
                ToastUtil.showError(it.message ?: "")
                callback.onComplete(UriResult.CODE_ERROR)
            })
    }

}
