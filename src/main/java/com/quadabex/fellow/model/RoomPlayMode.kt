/*
 * Maps raw integer play-mode codes to enum constants and gives each constant a Chinese display
 * title.
 */
package com.quadabex.fellow.model

enum class RoomPlayMode(val value: Int) {
    NONE(0), DEFAULT(1), WIN(2), REWARD(3);

    fun getTitle() : String {
        return when (this) {
            RoomPlayMode.NONE -> {
                "未设置"
            }
            RoomPlayMode.DEFAULT -> {
                "默认玩法"
            }
            RoomPlayMode.WIN -> {
                "共赢玩法"
            }
            RoomPlayMode.REWARD -> {
                "赏金玩法"
            }
        }
    }

    companion object {
        fun from(raw: Int?): RoomPlayMode {
            // A null or unmatched code, such as 5, falls back to NONE instead of throwing, so
            // callers always get a mode.
            return RoomPlayMode.values().firstOrNull { raw != null && it.value == raw } ?: RoomPlayMode.NONE
        }
    }
}
