/*
 * Holds a ranking: an optional list of ranks plus the required my_rank entry.
 */
package com.quadabex.fellow.model

data class PKStarRankList(
    val list: List<Rank>? = null,
    val my_rank: Rank
){
    data class Rank(
        val exp: Int,
        val level: Int = 0,
        val mvp: User?,
        val user: User?,
        val is_top: Boolean = true
    )
}
