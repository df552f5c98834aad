package com.quadabex.fellow

/**
 * 微信支付成功
 */
class OnWXPaySuccess
