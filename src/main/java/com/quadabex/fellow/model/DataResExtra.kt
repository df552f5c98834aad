/*
 * Holds a single non-null deep_link string as an immutable value.
 */
package com.quadabex.fellow.model

data class DataResExtra(
    val deep_link: String
)
