/*
 * Offers VIP membership to logged-in users through a confirmation dialog whose message comes from
 * the URL-decoded "text" query parameter. The URL-decoded "type" parameter chooses which tab the
 * VIP purchase dialog opens on once the prompt's action lambda runs.
 */
package com.quadabex.fellow.deeplink

import androidx.fragment.app.FragmentActivity
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.setting.OpenVipDialog
import com.quadabex.fellow.util.StringUtils
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.taowo.R

class VipRechargeHandler : UriHandler() {
    /**
     * When the user is not logged in, this handler is skipped for the request.
     */
    override fun shouldHandle(request: UriRequest): Boolean {
        return CacheManager.isLogin
    }

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        val title = request.uri.getQueryParameter("text") ?: ""
        // "type" is decoded before the comparison below, so an encoded value still matches its
        // plain keyword.
        val type = StringUtils.toURLDecoded(request.uri.getQueryParameter("type") ?: "")
        // If the context is not a FragmentActivity, no dialog appears, yet the request is still
        // reported as successful.
        val activity = request.context as? FragmentActivity
        activity?.let {
            CommonDialog.show(
                it,
                "会员特权",
                StringUtils.toURLDecoded(title),
                "暂不开通",
                "开通会员",
                imgId = R.mipmap.ic_open_vip_tip
            ) {
                // map the deep link type to the VIP dialog's tab index
                val vipType = when (type) {
                    "time" -> 3
                    "post" -> 1
                    "trace" -> 5
                    "location" -> 2
                    "wealth" -> 4
                    else -> 0
                }
                // For example, type=post opens tab 1, while a missing or unknown type falls back
                // to tab 0.
                OpenVipDialog.show(it, "", vipType)
            }
        }
        // Success is reported as soon as the prompt is shown, not after the user picks an option.
        callback.onComplete(UriResult.CODE_SUCCESS)
    }
}
