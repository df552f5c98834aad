// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult

/** Opens the uri with an ACTION_VIEW intent, when an activity resolves for it. */
class StartUriHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean =
        request.fields[DefaultUriRequest.FIELD_TRY_START_URI] as? Boolean ?: true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val context = request.context
        val intent = Intent(Intent.ACTION_VIEW, request.uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(context.packageManager) == null) {
            callback.onNext()
            return
        }
        try {
            context.startActivity(intent)
            callback.onComplete(UriResult.CODE_SUCCESS)
        } catch (e: ActivityNotFoundException) {
            callback.onComplete(UriResult.CODE_NOT_FOUND)
        }
    }
}
