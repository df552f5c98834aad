/*
 * Opens the app's own page in an app market so the user can rate it, when the deeplink router
 * sends the request here. The router is always told success, even when no market app is installed
 * and only a toast appears.
 */
package com.quadabex.fellow.deeplink

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.util.ToastUtil

// 去应用市场评分
class AppRateHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val context = request.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity, or
        // startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.showInfo("未找到应用市场")
        }
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
