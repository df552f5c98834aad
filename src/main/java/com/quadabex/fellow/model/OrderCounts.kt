package com.quadabex.fellow.model

/**
 * 未处理订单数（order/total_count/）
 */
data class OrderCounts(
    val count: Int = 0
)
