/*
 * Wraps a list of DataBanner entries in a single object.
 */
package com.quadabex.fellow.model

data class DataBannerList (
    val list: List<DataBanner>
)
