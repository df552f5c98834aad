package com.quadabex.fellow

/**
 * 首充提醒
 */
class OnFirstPay
