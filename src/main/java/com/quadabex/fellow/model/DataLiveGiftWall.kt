/*
 * Groups gift wall info, a gold flag, counts and two gift lists.
 */
package com.quadabex.fellow.model

class DataLiveGiftWall(val info: DataLiveGiftWallInfo, var gold: Boolean, val total_count: Int, val active_count: Int, val active_list: List<DataActiveGift>, val deactivate_list: List<DataActiveGift>)
