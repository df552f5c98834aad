/*
 * One menu entry; a non-null sub_item opens a nested PKMenu.
 */
package com.quadabex.fellow.model

data class PKMenuItem(
    val id: String,
    val name: String,
    val subtitle: String,
    val icon: String,
    val type: String? = null,
    val sub_item: PKMenu? = null,
)
