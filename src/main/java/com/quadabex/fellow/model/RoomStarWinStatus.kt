/*
 * Maps a raw integer to a win status, falling back to NONE for null or unknown values.
 */
package com.quadabex.fellow.model

enum class RoomStarWinStatus(val value: Int) {
    TIE(-1),
    NONE(0),
    ME(1),
    OTHER(2);

    companion object {
        fun from(raw: Int?): RoomStarWinStatus {
            return RoomStarWinStatus.values().firstOrNull {
                it.value == raw
            } ?: NONE
        }
    }
}
