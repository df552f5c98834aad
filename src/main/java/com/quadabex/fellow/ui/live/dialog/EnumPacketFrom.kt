/*
 * Packet sources keyed by codes 1 to 3; typeOfValue returns null for other codes, such as 0.
 */
package com.quadabex.fellow.ui.live.dialog

enum class EnumPacketFrom(val value: Int) {

    Live(1),
    Group(2),
    User(3);

    companion object {

        fun typeOfValue(value: Int): EnumPacketFrom? {
            return values().find { it.value == value }
        }
    }
}
