package com.quadabex.fellow

import com.quadabex.fellow.model.Order

/**
 * 订单已评价
 */
class OnRateOrder(var order: Order)
