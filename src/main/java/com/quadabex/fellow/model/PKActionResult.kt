/*
 * Result of a PK action, optionally carrying a friend prompt with title and hint.
 */
package com.quadabex.fellow.model

data class PKActionResult(
    val friend: Friend? = null,
) {
    data class Friend(
        val invite_type: String? = null,
        val title: String? = null,
        val hint: String? = null,
    )
}
