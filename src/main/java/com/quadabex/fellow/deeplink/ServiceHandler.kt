/*
 * Resolves a service deep link by fetching the service from ApiService, then shows it either as a
 * ServicePassFragment or in ServiceActivity. A progress dialog is shown before the request and
 * dismissed in doFinally, so it closes after success or error. Errors are shown as a toast of the
 * throwable's text.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.service.ServiceActivity
import com.quadabex.fellow.ui.service.ServicePassFragment
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.StringUtils
import com.quadabex.fellow.util.ToastUtil

// 最后一段路径为服务id，share=1 时以 ServicePassFragment 展示
class ServiceHandler: UriHandler() {
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        request.uri.apply {
            lastPathSegment?.let {
                // Only the exact value 1 selects the fragment; share=true or no share parameter
                // opens the activity.
                val share = getQueryParameter("share") ?: ""; val _share = StringUtils.toURLDecoded(share)
                val context = request.context
                val dialog = ProgressDialogBuilder.build(context)
                dialog.show()
                ApiService.api.service(it)
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally { dialog.dismiss() }
                    .subscribe(
                        { service ->
                            if (_share == "1") {
                                ServicePassFragment.newInstance(service).show(context)
                            } else {
                                ServiceActivity.start(context, service)
                            }
                        },
                        { error -> ToastUtil.showError(error.toString()) }
                    )
            }
            // Success is reported right after the request is started, whether or not a path
            // segment was present, not when the fetch finishes.
            callback.onComplete(UriResult.CODE_SUCCESS)
        }
    }
    override fun shouldHandle(request: UriRequest): Boolean = true
}
