/*
 * Handles a deep link that names a group in its path. It shows a progress dialog, requests the
 * group through ApiService composed with RxSchedulers.ioMapMain(), and opens either the edit
 * screen or the detail screen. The router callback gets 200 as soon as the request is subscribed,
 * before any response, so the code reported does not reflect whether the fetch succeeded.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.ui.group.GroupEditActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

class GroupHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // For a path such as /123/members, the split gives "", "123" and "members", so the first
        // non-empty piece, 123, becomes the id.
        val groupId = request.uri.path?.split("/")?.firstOrNull { it.isNotEmpty() }
        if (groupId.isNullOrEmpty()) {
            callback.onComplete(400)
            return
        }
        val isReview = request.uri.getQueryParameter("review")
        val dialog = ProgressDialogBuilder.build(request.getContext())
        dialog.show()
        ApiService.api.groupInfo(groupId)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ group ->
                dialog.dismiss()
                // The edit screen opens only when the group has in_review set and the link carries
                // a non-empty review parameter. Any value counts, so review=0 also leads here.
                if (group.in_review != null && !isReview.isNullOrEmpty()) {
                    GroupEditActivity.start(request.getContext(), group)
                } else {
                    GroupDetailActivity.start(request.getContext(), group)
                }
            }, {
                // Only a NetworkException with code 404 gets the fixed message; every other error
                // shows its own message.
                if (it is NetworkException && it.code == 404) {
                    ToastUtil.showError("群不存在或已解散")
                } else {
                    ToastUtil.showError(it.message)
                }
                dialog.dismiss()
            })
        callback.onComplete(200)
    }

}
