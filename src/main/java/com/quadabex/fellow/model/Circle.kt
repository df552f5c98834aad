/*
 * Circle is a circle model passed between Android components through a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order. Each nullable nested
 * value, number or list is preceded by an int flag, 0 for null and 1 for present. The role helpers
 * compare self_role against MemberRole values, while roleName reads role.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property is mutable and has a default, so an instance can be built with no arguments and
 * filled in field by field.
 */
data class Circle(
    var id: String = "",
    var avatar: String? = null,
    var bio: String? = null,
    var name: String = "",
    var info: String? = null,
    var creator: String? = null,
    var heat: String? = null,
    var heat_tip: String? = null,
    var action: String? = null,
    var need_apply: Boolean = true,
    var review_tag: String? = null,
    var review_info: String? = null,
    var in_review: CircleInReview? = null,
    var is_public: Boolean = false,
    var role: Int? = null,   // title
    var self_role: Int? = null, // current user's role
    var member_count: Int? = null,
    var new_post_count: Int? = null,
    var can_post_only_joined: Boolean? = null,
    var share: ShareObject? = null,
    var settings: CircleMemberSettings? = null,
    var members: List<CircleMember>? = null,
    var recent_members: List<CircleRecentMember>? = null,
): Parcelable {

    /**
     * Reads back exactly what writeToParcel wrote, in the same order; adding, removing or
     * reordering a field on one side only shifts every later read.
     */
    companion object CREATOR : Parcelable.Creator<Circle> {
        override fun createFromParcel(parcel: Parcel): Circle {
            return Circle(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else CircleInReview.createFromParcel(parcel),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else ShareObject.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CircleMemberSettings.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else {
                    val list = ArrayList<CircleMember>()
                    // The element count comes right after the presence flag, so a written empty
                    // list comes back as an empty list rather than null.
                    repeat(parcel.readInt()) {
                        list.add(CircleMember.createFromParcel(parcel))
                    }
                    list
                },
                if (parcel.readInt() == 0) null else {
                    val list = ArrayList<CircleRecentMember>()
                    repeat(parcel.readInt()) {
                        list.add(CircleRecentMember.createFromParcel(parcel))
                    }
                    list
                },
            )
        }

        override fun newArray(size: Int): Array<Circle?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null self_role is treated as -1 before the comparison, so it passes only if admin's value
     * is below -1; any role value at or above admin's counts.
     */
    fun isAdmin(): Boolean {
        return (self_role?:-1) >= MemberRole.admin.value
    }

    /**
     * Unlike isAdmin and isMember, this is an exact match rather than a threshold.
     */
    fun isCreator(): Boolean {
        return  self_role != null && self_role ==  MemberRole.creator.value
    }

    fun isMember(): Boolean {
        return (self_role?:-1) >=  MemberRole.member.value
    }

    /**
     * Uses role, not self_role; a null or unrecognised value gives an empty string.
     */
    val roleName: String get() {
        return when (role) {
            MemberRole.member.value -> "圈成员"
            MemberRole.admin.value -> "圈管理员"
            MemberRole.creator.value -> "圈主"
            else ->  ""
        }
    }

    /**
     * Returns 0 because none of the written fields carries a file descriptor.
     */
    override fun describeContents() = 0

    /**
     * Booleans are written as 1 or 0. A nullable number is written as a flag and then its value:
     * role = 3 writes 1, 3, while a null role writes only 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(avatar)
        parcel.writeString(bio)
        parcel.writeString(name)
        parcel.writeString(info)
        parcel.writeString(creator)
        parcel.writeString(heat)
        parcel.writeString(heat_tip)
        parcel.writeString(action)
        parcel.writeInt(if (need_apply) 1 else 0)
        parcel.writeString(review_tag)
        parcel.writeString(review_info)
        // The nested value is written inline, so its own writeToParcel layout must match what
        // CircleInReview.createFromParcel reads.
        if (in_review == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            in_review!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (is_public) 1 else 0)
        if (role == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(role!!)
        }
        if (self_role == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(self_role!!)
        }
        if (member_count == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(member_count!!)
        }
        if (new_post_count == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(new_post_count!!)
        }
        // A present Boolean takes two ints, the flag and then its value, so false writes 1, 0 and
        // null writes 0.
        if (can_post_only_joined == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (can_post_only_joined!!) 1 else 0)
        }
        if (share == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            share!!.writeToParcel(parcel, flags)
        }
        if (settings == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            settings!!.writeToParcel(parcel, flags)
        }
        // An empty list writes 1, 0: the flag and then a size of zero with no elements after it.
        if (members == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(members!!.size)
            members!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (recent_members == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(recent_members!!.size)
            recent_members!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

}
