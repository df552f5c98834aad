/*
 * Holds one paged-list result: the items, a refresh flag, error text, an end-of-list flag and a
 * count.
 */
package com.quadabex.fellow.base

class PageUIModel<T>(
        val list: ArrayList<T>? = null,
        val isRefresh: Boolean = false,
        val error: String? = null,
        val reachEnd: Boolean = false,
        val count: Int? = 0
)
