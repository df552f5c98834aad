/*
 * Accepts every request and opens the wallet screen through an explicit intent built from the
 * request's context; nothing in the URI is read.
 */
package com.quadabex.fellow.deeplink

import android.content.Intent
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.me.wallet.WalletActivity

class WalletHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean {
        return true
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        request.context.startActivity(Intent(request.context, WalletActivity::class.java))
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
