/*
 * A keyed boolean setting with optional section and labels; disable defaults to false.
 */
package com.quadabex.fellow.model

data class PKInviteSettingItem(
    val section: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val disable: Boolean = false,
    val key: String,
    val value: Boolean,
)
