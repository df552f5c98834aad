/*
 * Immutable value holder for six award fields, compared field by field as a data class.
 */
package com.quadabex.fellow.model

data class DataPacketAwardInfo(
    val is_join: Boolean,
    val award_name: String,
    val award_coin: Int,
    val award_money: Int,
    val deadline: Int,
    val is_expired: Boolean
)
