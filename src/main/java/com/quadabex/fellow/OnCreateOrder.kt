package com.quadabex.fellow

import com.quadabex.fellow.model.Order

/**
 * ORDER 创建提醒
 */
class OnCreateOrder(var order: Order, var quickOrderId: String? = null)
