package com.quadabex.fellow.ui.group

/**
 * Member callbacks that MemberHelper calls for events in its own group.
 */
interface MemberOp {
    fun mute(userId: String)

    fun kick(userId: String)

    fun setAdmin(userId: String, isAdmin: Boolean)

}
