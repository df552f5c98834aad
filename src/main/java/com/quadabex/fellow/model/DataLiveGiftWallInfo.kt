/*
 * Immutable data holder of a user, a rank and a list of custom gift strings.
 */
package com.quadabex.fellow.model

data class DataLiveGiftWallInfo(val user: User, val rank: Int, val custom_gift: DataList<String>)
