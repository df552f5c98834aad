/*
 * Plain result holder with a resend flag, which defaults to false, and optional message text.
 */
package com.quadabex.fellow.model

data class SendMessageResult(
    val resend: Boolean = false,
    val msg: String? = null
)
