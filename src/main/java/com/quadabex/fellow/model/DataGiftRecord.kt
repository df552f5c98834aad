/*
 * One gift record: a user plus optional coins, gift, count, rank, info.
 */
package com.quadabex.fellow.model

data class DataGiftRecord(val user: User, val coins: Int?, val gift: Gift?, val count: Int?, val rank: Int?, val info: String?
)
