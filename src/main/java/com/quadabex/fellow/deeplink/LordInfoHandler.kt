/*
 * Refreshes the cached user and then opens NobleActivity, completing the request with 200 only
 * from inside the refreshUser block. During the refresh, a loading dialog is posted on the decor
 * content view with a 500 ms delay. cancelLoading dismisses the dialog and removes the pending
 * runnable, so a refresh that finishes within 500 ms never shows the dialog.
 */
package com.quadabex.fellow.deeplink

import androidx.appcompat.app.AppCompatActivity
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.noble.NobleActivity

class LordInfoHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val context = request.context
        val activity = context.getActivity()
        // The cast is reached only after showLoading has checked that activity is a BaseActivity.
        val loadingRunnable = Runnable {
            (activity as BaseActivity<*>).showLoadingDialog()
        }
        showLoading(activity, loadingRunnable)
        CacheManager.refreshUser {
            cancelLoading(activity, loadingRunnable)
            NobleActivity.start(context)
            callback.onComplete(200)
        }
    }

    private fun showLoading(activity: AppCompatActivity?, loadingRunnable: Runnable) {
        if (activity is BaseActivity<*>) {
            activity.decorContentView.postDelayed(loadingRunnable, 500)
        }
    }

    private fun cancelLoading(activity: AppCompatActivity?, loadingRunnable: Runnable) {
        if (activity is BaseActivity<*>) {
            activity.dismissLoadingDialog()
            // Removing the callback stops a dialog that has not yet run from appearing after the
            // dismiss call.
            activity.decorContentView.removeCallbacks(loadingRunnable)
        }
    }
}
