/*
 * Mutable record keyed by id, where an empty id marks a placeholder instance.
 */
package com.quadabex.fellow.model

data class DataPacketAwardRecord(
        val id: String,
        var user: User? = null,
        var icon: String = "",
        var subtitle: String = "",
        var created_at: Double = 0.0,
        var is_luck: Boolean = false,
        var gift_coin: Int = 0,
        var coin: Int = 0,
        var money: Int = 0,
        ) {
    /**
     * True only when id has zero length, so the instance built by empty below reports true.
     */
    val isEmpty: Boolean
        get() {
            return id.length == 0
        }
    companion object {
        /**
         * Because this is a getter, each access creates a new instance with an empty id and
         * default fields.
         */
        val empty: DataPacketAwardRecord get() {
            return DataPacketAwardRecord("")
        }
    }

}
