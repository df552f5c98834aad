package com.quadabex.fellow.model

/**
 * payment/pay/ answer for client "wechat": url holds the pay request fields.
 */
data class WechatPayResult(
    val url: WechatPayData
)
