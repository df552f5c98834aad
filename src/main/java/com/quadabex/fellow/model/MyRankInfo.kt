/*
 * Holds one rank position and its score, with optional info text and user.
 */
package com.quadabex.fellow.model

data class MyRankInfo(
    val rank: Int,
    val score: Int,
    val info: String? = null,
    val user: User? = null
)
