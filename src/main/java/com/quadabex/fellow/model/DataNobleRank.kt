package com.quadabex.fellow.model

/**
 * 贵族等级--积分明细排榜
 */
data class DataNobleRank(
        val user: User?,
        val rank: Int,
        val score: Int

)
