package com.quadabex.fellow.model

/**
 * Pairs a User with a visit count and last visit time.
 */
data class Visit(var times: Int, var last_visit_time: Long, var user: User)
