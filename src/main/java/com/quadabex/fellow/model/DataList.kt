/*
 * Generic list container with next, count and empty values, open for subclassing.
 */
package com.quadabex.fellow.model

open class DataList<T> (
        val next: String? = "",
        var list: List<T> = ArrayList(),
        var count: Int = 0,
        var empty: String? = null
)
