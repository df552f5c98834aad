package com.quadabex.fellow.deeplink

/**
 * A web link share; display is the text shown in the invite dialog.
 */
data class DataShare(
    val link: String,
    val title: String?,
    val desc: String?,
    val icon: String,
    val display: String?
)
