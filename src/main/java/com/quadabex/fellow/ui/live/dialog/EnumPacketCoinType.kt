/*
 * Packet split modes keyed by integer code; typeOfValue returns null when no code matches.
 */
package com.quadabex.fellow.ui.live.dialog

enum class EnumPacketCoinType(val value: Int) {

    Equal(0),
    Luck(1);

    companion object {

        fun typeOfValue(value: Int): EnumPacketCoinType? {
            return values().find { it.value == value }
        }
    }
}
