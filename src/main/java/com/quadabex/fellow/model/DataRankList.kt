/*
 * Holds next, a replaceable mutable list and live_rank; any of the three may be null.
 */
package com.quadabex.fellow.model

data class DataRankList(
    val next: String?,
    var list: (MutableList<DataGiftRecord>)?,
    val live_rank: Int?
)
