/*
 * One wallet record with a name, a subtitle, an Int change and a Double creation time.
 */
package com.quadabex.fellow.model

data class WalletRecord(
    var name: String = "",
    var subtitle: String = "",
    var change: Int = 0,
    var created_at: Double = 0.0
)
