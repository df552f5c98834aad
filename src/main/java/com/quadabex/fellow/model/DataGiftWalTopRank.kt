package com.quadabex.fellow.model

/**
 * 礼物墙榜一图
 */
class DataGiftWalTopRank(val user: User, val count: Int, val custom_gifts: List<String>) {
}
