/*
 * Live statistics counters; every field defaults to an empty string or zero when not supplied.
 */
package com.quadabex.fellow.model

class DataMyLive(
        val duration: String = "",
        val total_view_count: Int = 0,
        val today_view_count: Int = 0,
        val today_fans: Int = 0,
        val today_favorite: Int = 0,
        val total_favorite: Int = 0)
