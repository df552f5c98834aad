package com.quadabex.fellow.model

/**
 * 贵族等级--积分明细排榜列表
 */
class DataNobleRankList(
        val my: DataNobleRank
) : DataList<DataNobleRank>()
