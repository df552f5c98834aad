/*
 * Forwards the request to the withdraw URI stored in the cached wallet by starting a new router
 * request from the same context. The callback always reports success, even when nothing is opened.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Wallet

/**
 * 提现
 */
class WithdrawHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean {
        return true
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        // The safe cast yields null when no wallet is cached or the cached value is not a Wallet.
        val wallet = CacheManager.getWallet().value as? Wallet
        // A wallet whose withdraw field is null produces no navigation at all.
        wallet?.withdraw?.let {
            Router.startUri(request.context, it)
        }
        callback.onComplete(UriResult.CODE_SUCCESS)

    }
}
