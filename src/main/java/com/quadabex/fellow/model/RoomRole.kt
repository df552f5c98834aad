/*
 * Maps raw role codes to roles, with null or unknown codes becoming NONE.
 */
package com.quadabex.fellow.model

enum class RoomRole(val value: Int){
    NONE(0), CREATOR(1), ADMIN(2), MUTED(3);

    fun isAdmin(): Boolean {
        // Only CREATOR and ADMIN count; MUTED does not.
        return this == CREATOR || this == ADMIN
    }

    companion object {
        fun from(raw: Int?): RoomRole {
            return RoomRole.values().firstOrNull { raw != null && it.value == raw } ?: RoomRole.NONE
        }
    }
}
