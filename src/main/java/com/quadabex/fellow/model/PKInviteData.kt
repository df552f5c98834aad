/*
 * One invitable user with optional action, title and button text; enabled by default.
 */
package com.quadabex.fellow.model

data class PKInviteData(
    val user: User,
    val action: String? = null,
    val title: String? = null,
    val enabled: Boolean = true,
    val button: String? = null,
)
