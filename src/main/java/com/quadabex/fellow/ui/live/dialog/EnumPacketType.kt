/*
 * Packet content kinds with display titles, keyed by codes 0 to 2; typeOfValue returns null for
 * other codes.
 */
package com.quadabex.fellow.ui.live.dialog

enum class EnumPacketType(val value: Int, val title: String) {

    Coin(0, "钻石"),
    Gift(1, "礼物"),
    Money(2, "比伴币");

    companion object {

        fun typeOfValue(value: Int): EnumPacketType? {
            return values().find { it.value == value }
        }
    }
}
