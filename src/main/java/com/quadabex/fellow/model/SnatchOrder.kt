/*
 * Groups an order's id, service, user, text, attachment and status.
 */
package com.quadabex.fellow.model

data class SnatchOrder(
    val id: String,
    var service: Service,
    val user: User,
    val text: String?,           // 抢单文案
    val attachment: Attachment?, // 订单留言附件
    val status: String?,          //  订单状态
)
