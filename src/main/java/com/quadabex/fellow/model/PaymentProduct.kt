/*
 * A purchasable product with mutable fields whose equality and hash depend only on id.
 */
package com.quadabex.fellow.model

data class PaymentProduct(
        var id: String,
        var name: String,
        var price: Int,
        var coin_count: Int,
        var type: Int,
        var selected: Boolean,
        var price_desc: String,
        var discount: String,
        var duration: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PaymentProduct

        if (id != other.id) return false

        return true
    }

    /**
     * Matches equals, so hash sets and maps treat products with the same id as one entry.
     */
    override fun hashCode() = id.hashCode()
}
