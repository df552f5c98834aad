/*
 * Ties each order state to an integer code, with lookup by code and a paid flag per state.
 */
package com.quadabex.fellow.model

enum class OrderStatus(val status: Int) {
    none(0),

    waiting(10),
    confirmed(20),

    refunding(30),
    refuseRefund(31),

    appealing(40),

    buyerFinished(100),
    systemFinished(101),
    appealFinished(102),
    appealSystemFinished(103),

    sellerRefunded(140),
    systemRefunded(141),

    buyerCancelled(160),
    serverCancelled(161),
    appealCancelled(162),
    systemCancelled(163),

    reviewed(200);

    /**
     * False only for the four cancelled and two refunded states; every other state, including none
     * and waiting, counts as paid.
     */
    val isPayed: Boolean
        get() = when (this) {
            buyerCancelled,
            serverCancelled,
            appealCancelled,
            systemCancelled,
            sellerRefunded,
            systemRefunded -> false
            else -> true
        }

    companion object {
        /**
         * Scans all constants in turn; an unknown code such as 50 returns null instead of
         * throwing.
         */
        fun from(raw: Int): OrderStatus? {
            for (orderStatus in values()) {
                if (orderStatus.status == raw) {
                    return orderStatus
                }
            }
            return null
        }
    }
}
