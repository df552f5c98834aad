/*
 * A titled menu whose items may each nest a further PKMenu through sub_item.
 */
package com.quadabex.fellow.model

data class PKMenu(
    val title: String,
    val subtitle: String? = null,
    val items: List<PKMenuItem>,
)
