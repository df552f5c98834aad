/*
 * Pairs a banner image string with the link string it belongs to.
 */
package com.quadabex.fellow.model

data class DataBanner (
    val img: String,
    val link: String,
)
