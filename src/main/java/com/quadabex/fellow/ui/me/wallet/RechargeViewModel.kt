/*
 * Holds the two payment-order requests, each taking a parameter map and returning the provider's
 * order result through RxSchedulers.ioMapMain().
 */
package com.quadabex.fellow.ui.me.wallet

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.AlipayPayResult
import com.quadabex.fellow.model.WechatPayResult
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class RechargeViewModel : BaseViewModel() {
    /**
     * The map is forwarded to the API as given.
     */
    val wechatPay = RequestAction<Map<String, Any>, WechatPayResult>({
        ApiService.api.createWechatPay(it).compose(RxSchedulers.ioMapMain())
    }, disposable)

    val alipayAction = RequestAction<Map<String, Any>, AlipayPayResult>({
        ApiService.api.createAlipay(it).compose(RxSchedulers.ioMapMain())
    }, disposable)
}
