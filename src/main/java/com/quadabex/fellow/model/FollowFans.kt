/*
 * Pairs a User with a created_at value held as a Double.
 */
package com.quadabex.fellow.model

data class FollowFans(
        var user: User,
        var created_at: Double
)
