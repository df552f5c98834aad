/*
 * Handles a real-name verification link. When the context is a BaseActivity, it shows that
 * activity's loading dialog and refreshes the cached user. It then either toasts that verification
 * has passed or opens StreamAuthActivity.
 */
package com.quadabex.fellow.deeplink

import android.content.Intent
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.live.StreamAuthActivity
import com.quadabex.fellow.util.ToastUtil

class IDAuthHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val context = request.context
        (context as? BaseActivity<*>)?.run {
            showLoadingDialog()
            CacheManager.refreshUser {
                dismissLoadingDialog()
                if (CacheManager.getUser()?.id_authed == true) {
                    ToastUtil.showInfo("实名认证已通过")
                } else {
                    startActivity(Intent(this, StreamAuthActivity::class.java))
                }
            }
        }
        // This line does not wait for the block given to refreshUser, so 200 is reported whatever
        // the refresh outcome.
        callback.onComplete(200)
    }
}
