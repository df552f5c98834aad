package com.quadabex.fellow.model

/**
 * Circle member roles. Callers compare with >=, so a higher value includes the lower roles; a
 * missing role counts as -1, below member.
 */
enum class MemberRole(val value: Int) {
    member(0), admin(1), creator(2)
}
