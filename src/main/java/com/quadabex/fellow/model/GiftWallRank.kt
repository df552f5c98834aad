/*
 * Groups a user with a count, a rank and custom_gifts strings.
 */
package com.quadabex.fellow.model

data class GiftWallRank(
        val user: User,
        val count: Int,
        val rank: Int,
        val custom_gifts: List<String>
)
