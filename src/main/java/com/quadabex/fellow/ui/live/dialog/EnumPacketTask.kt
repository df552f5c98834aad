/*
 * Packet task kinds with a display title and description; the codes are 1 and 4, so typeOfValue(2)
 * returns null.
 */
package com.quadabex.fellow.ui.live.dialog

enum class EnumPacketTask(val value: Int, val title: String, val desc: String) {

    Follow(1, "关注红包", "关注主播可参与"),
    Message(4, "口令红包", "输入口令可参与");

    companion object {

        fun typeOfValue(value: Int): EnumPacketTask? {
            return values().find { it.value == value }
        }
    }
}
