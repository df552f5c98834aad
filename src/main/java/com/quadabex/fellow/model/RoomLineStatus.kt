/*
 * Maps integer line status codes to named states; isActive treats both REQUEST and LINING as
 * active.
 */
package com.quadabex.fellow.model

enum class RoomLineStatus(val value: Int) {
    NONE(-1),
    REQUEST(0),
    LINING(2),
    FINISH(3),
    CANCEL(4);

    fun isRequest() = this == REQUEST

    fun isActive() = this == REQUEST || this == LINING

    companion object {

        /**
         * Returns null for a null raw value or for a code with no matching constant, for example
         * 1.
         */
        fun from(raw: Int?): RoomLineStatus? {
            for (status in values()) {
                if (raw != null && status.value == raw) {
                    return status
                }
            }
            return null
        }
    }
}
