/*
 * Pairs today's cancellation count with the allowed maximum.
 */
package com.quadabex.fellow.model

data class QuickOrderCancelInfo(
    var today_cancel_count : Int,
    var max_count: Int
)
