/*
 * Resolves a user ID from a deep link, fetches that user's details from the API, and opens the
 * user detail screen with the result. A progress dialog covers the network call. The router
 * callback is completed only once the request has succeeded or failed, or right away with a
 * bad-request code when no ID is present.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

class UserInfoHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean {
        return true
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The last path segment is the ID, so a URI ending in /user/42 yields "42". A URI with no
        // path segments yields null, which skips to the bad-request branch.
        val uid = request.uri.lastPathSegment
        uid?.let {
            val progressDialog = ProgressDialogBuilder.build(request.context)
            progressDialog.show()
            // Both the success and error lambdas dismiss the dialog before anything else, so it
            // never outlives the request.
            ApiService.api.userDetail(userId = uid)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    progressDialog.dismiss()
                    UserDetailActivity.start(request.context, it)
                    callback.onComplete(UriResult.CODE_SUCCESS)
                }) {
                    progressDialog.dismiss()
                    // A throwable without a message produces an empty error toast rather than no
                    // toast.
                    ToastUtil.showError(it.message ?: "")
                    callback.onComplete(UriResult.CODE_ERROR)
                }
        } ?: callback.onComplete(UriResult.CODE_BAD_REQUEST)
    }
}
