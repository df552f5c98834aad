package com.quadabex.fellow.deeplink

/**
 * Invite data from the invite_share deeplink: two QR cards and the link share.
 */
data class DataInvite(
    val qr1: DataShareType,
    val qr2: DataShareType,
    val share: DataShare
)
