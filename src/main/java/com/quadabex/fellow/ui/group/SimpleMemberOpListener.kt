package com.quadabex.fellow.ui.group

/**
 * Empty MemberOp bodies, so listeners override only the member events they handle.
 */
abstract class SimpleMemberOpListener : MemberOp {
    override fun mute(userId: String) {

    }

    override fun kick(userId: String) {

    }

    override fun setAdmin(userId: String, isAdmin: Boolean) {

    }
}
