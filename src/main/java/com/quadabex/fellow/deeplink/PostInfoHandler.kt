/*
 * Loads a post by the id in the URI's last path segment while a progress dialog is shown, then
 * opens PostDetailActivity with the loaded post. A missing segment reports CODE_BAD_REQUEST
 * without any request.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.PostDetailActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

class PostInfoHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // For /post/42 this is 42. A URI with no path segments yields null and goes to the
        // bad-request branch.
        val postId = request.uri.lastPathSegment
        if (postId != null) {
            val dialog = ProgressDialogBuilder.build(request.getContext())
            dialog.show()
            ApiService.api.postDetail(postId)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // The dialog is dismissed in both the success and error handlers before
                    // anything else runs.
                    dialog.dismiss()
                    PostDetailActivity.start(request.getContext(), it)
                    // The callback completes with success here and with an error code otherwise.
                    callback.onComplete(200)
                }, {
                    dialog.dismiss()
                    // A null message is shown as an empty string.
                    ToastUtil.showError(it.message ?: "")
                    callback.onComplete(UriResult.CODE_ERROR)
                })
        } else {
            callback.onComplete(UriResult.CODE_BAD_REQUEST)
        }
    }

}
