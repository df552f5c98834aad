/*
 * Closed set of group member events; each passes its group id to the base groupId and names the
 * affected userId.
 */
package com.quadabex.fellow

sealed class MemberEvent(var groupId: String) {
    data class OnMemberMute(var id: String, var userId: String) : MemberEvent(id)
    data class OnMemberAdmin(var id: String, var userId: String,var isAdmin : Boolean) : MemberEvent(id)
    data class OnMemberKick(var id: String, var userId: String) : MemberEvent(id)
}
