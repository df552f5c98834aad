/*
 * Holds an optional deeplink string, which is null when none is given.
 */
package com.quadabex.fellow.model

data class DataDeepLink(
    val deeplink: String? = null,
)
