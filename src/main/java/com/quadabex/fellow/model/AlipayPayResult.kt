package com.quadabex.fellow.model

/**
 * payment/pay/ answer for client "alipay": url is the order string given to PayTask.payV2.
 */
data class AlipayPayResult(
    val url: String
)
