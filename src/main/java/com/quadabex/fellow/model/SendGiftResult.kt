/*
 * Plain result holder with a resend flag, optional message text, a wallet and message entities.
 */
package com.quadabex.fellow.model

data class SendGiftResult(
    val resend: Boolean = false,
    val msg: String? = null,
    val wallet: Wallet? = null,
    val messages: List<MessageEntity>? = null
)
