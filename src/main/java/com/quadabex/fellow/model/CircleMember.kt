/*
 * Parcelable member record whose nullable numeric role is compared with MemberRole values to
 * answer the member, admin and creator checks.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CircleMember(
  var user: User? = null,
  var mute: Boolean = false,
  var role: Int? = null,
  var nickname: String? = null
) : Parcelable {
    companion object
  /**
   * A null role becomes -1 here and in isAdmin, so it passes only if the threshold is -1 or lower.
   */
  fun isMember(): Boolean {
    return (role ?: -1) >= MemberRole.member.value
  }

  fun isAdmin(): Boolean {
    return (role ?: -1) >= MemberRole.admin.value
  }

  /**
   * This is an exact match rather than a threshold, and a null role never equals the creator
   * value.
   */
  fun isCreator(): Boolean {
    return role == MemberRole.creator.value
  }
}
