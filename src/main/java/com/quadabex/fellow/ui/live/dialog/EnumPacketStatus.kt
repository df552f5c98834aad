/*
 * Packet states keyed by codes 0 to 3; typeOfValue returns null for any code outside that range.
 */
package com.quadabex.fellow.ui.live.dialog

enum class EnumPacketStatus(val value: Int) {

    None(0),
    Waiting(1),
    Success(2),
    Expire(3);

    companion object {

        fun typeOfValue(value: Int): EnumPacketStatus? {
            return values().find { it.value == value }
        }
    }
}
