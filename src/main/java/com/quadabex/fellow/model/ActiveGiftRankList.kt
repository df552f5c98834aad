package com.quadabex.fellow.model

/**
 * 礼物墙 活动排行
 */
class ActiveGiftRankList(val me: GiftWallRank) : DataList<GiftWallRank>()
