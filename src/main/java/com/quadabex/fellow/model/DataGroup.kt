/*
 * Holds one group's data and passes it between Android components as a Parcelable. writeToParcel
 * flattens the fields in constructor order, and CREATOR.createFromParcel reads them back in that
 * same order straight into the constructor. Nullable objects, lists and nullable ints are each
 * preceded by a 0/1 presence flag, and lists also by their size. update merges a newer copy that
 * has the same id, and quit resets the fields that depend on membership.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default, so DataGroup() builds an empty group. The parameter order is also
 * the order createFromParcel passes values in, so reordering parameters means changing both parcel
 * methods.
 */
class DataGroup(
    var id: String = "",
    var name: String = "",
    var avatar: String? = "",
    var group_id: Int = 0,
    var tid: String? = null,
    var max_count: Int = 200,
    var member_count: Int = 0,
    var invite_mode: Int = 0,
    var bio: String? = null,
    var review_info: String? = null,
    var photos: ArrayList<String>? = null,
    var is_creator: Boolean = false,
    var is_public: Boolean = true,
    var action: String? = null,
    var can_edit: Boolean = false,
    var creator_id: String? = "",
    var is_admin: Boolean = false,
    var can_invite: Boolean = false,
    //拥有者
    var creator: User? = null,
    var members: ArrayList<User>? = null,
    var settings: DataGroupSetting? = null,
    var share: DataGroupShare? = null,
    var highlights: DataGroupHighlight? = null,
    var in_review: DataGroupReview? = null,
    var applies: List<DataGroupNotification>? = null,
    var alert: DataGroupAlert? = null,
    var hot: Int? = null,
    var activeness: Int? = null,
    var total_gift_count: Int? = null,
    var rank: Int = 0,
    var last_rank: Int? = null
) : Parcelable {

    /**
     * True only when action is exactly "chat". After quit, action is "join", so this is false.
     */
    val canChat: Boolean
        get() = action == "chat"

    val roleName: String
        get() {
            // is_creator is checked before is_admin, so a group with both flags set gets the
            // creator label. With neither flag set, it falls through to the member label.
            return if (is_creator) {
                "群主"
            } else if (is_admin) {
                "群管理员"
            } else {
                "群成员"
            }
        }

    /**
     * Copies a newer copy of the same group into this object and returns true. When the ids differ
     * it changes nothing and returns false. group_id, tid, max_count, creator, highlights,
     * in_review, applies, alert, hot, activeness and last_rank are never touched.
     */
    fun update(newGroup: DataGroup): Boolean {
        if (id == newGroup.id) {
            name = newGroup.name
            avatar = newGroup.avatar
            member_count = newGroup.member_count
            invite_mode = newGroup.invite_mode
            bio = newGroup.bio
            review_info = newGroup.review_info
            photos = newGroup.photos
            is_creator = newGroup.is_creator
            is_public = newGroup.is_public
            action = newGroup.action
            can_edit = newGroup.can_edit
            creator_id = newGroup.creator_id
            is_admin = newGroup.is_admin
            can_invite = newGroup.can_invite
            total_gift_count = newGroup.total_gift_count
            share = newGroup.share
            rank = newGroup.rank
            // A null settings, or a null or empty members list, in the incoming copy keeps the
            // current value. The other copied fields, share included, are overwritten even with
            // null.
            if (newGroup.settings != null) settings = newGroup.settings
            if (!newGroup.members.isNullOrEmpty()) {
                members = newGroup.members
            }
            return true
        } else {
            return false
        }
    }

    /**
     * After this, canChat is false and roleName gives the member label. The other fields keep
     * their values.
     */
    fun quit() {
        action = "join"
        is_creator = false
        is_admin = false
        share = null
        settings = null
    }

    /**
     * A Parcel stores values without names, so this write order must match the read order in
     * createFromParcel field by field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeInt(group_id)
        parcel.writeString(tid)
        parcel.writeInt(max_count)
        parcel.writeInt(member_count)
        parcel.writeInt(invite_mode)
        parcel.writeString(bio)
        parcel.writeString(review_info)
        parcel.writeStringList(photos)
        // Booleans are written as 1 or 0 and read back as readInt() != 0.
        parcel.writeInt(if (is_creator) 1 else 0)
        parcel.writeInt(if (is_public) 1 else 0)
        parcel.writeString(action)
        parcel.writeInt(if (can_edit) 1 else 0)
        parcel.writeString(creator_id)
        parcel.writeInt(if (is_admin) 1 else 0)
        parcel.writeInt(if (can_invite) 1 else 0)
        // A nullable object is written as 0 alone for null, or as 1 followed by the object's own
        // data. The reader uses that flag to decide whether to call the nested CREATOR.
        if (creator == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            creator!!.writeToParcel(parcel, flags)
        }
        if (members == null) {
            parcel.writeInt(0)
        } else {
            // A list is written as flag, size, then each element. For example, two members give 1,
            // 2, then both users. An empty list writes 1, 0 and reads back as an empty list, not
            // null.
            parcel.writeInt(1)
            parcel.writeInt(members!!.size)
            members!!.forEach { user ->
                user.writeToParcel(parcel, flags)
            }
        }
        if (settings == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            settings!!.writeToParcel(parcel, flags)
        }
        if (share == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            share!!.writeToParcel(parcel, flags)
        }
        if (highlights == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            highlights!!.writeToParcel(parcel, flags)
        }
        if (in_review == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            in_review!!.writeToParcel(parcel, flags)
        }
        if (applies == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(applies!!.size)
            applies!!.forEach { info ->
                info.writeToParcel(parcel, flags)
            }
        }
        if (alert == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            alert!!.writeToParcel(parcel, flags)
        }
        // In this flag scheme, a leading 0 means null, not zero. A hot of 0 is written as 1, 0.
        if (hot == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(hot!!)
        }
        if (activeness == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(activeness!!)
        }
        if (total_gift_count == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(total_gift_count!!)
        }
        // rank is non-null and has no flag, so the reader takes it with a plain readInt.
        parcel.writeInt(rank)
        if (last_rank == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(last_rank!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataGroup> {
            override fun createFromParcel(parcel: Parcel): DataGroup {
                // Arguments are passed by position in constructor order. id and name are asserted
                // non-null, so a null at either position throws.
                return DataGroup(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.createStringArrayList(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<User>(size).apply {
                            // Each user is read from the current parcel position, so every later
                            // field depends on User reading back exactly what it wrote.
                            repeat(size) { add(User.CREATOR.createFromParcel(parcel)) }
                        }
                    },
                    if (parcel.readInt() == 0) null else DataGroupSetting.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else DataGroupShare.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else DataGroupHighlight.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else DataGroupReview.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<DataGroupNotification>(size).apply {
                            repeat(size) { add(DataGroupNotification.CREATOR.createFromParcel(parcel)) }
                        }
                    },
                    if (parcel.readInt() == 0) null else DataGroupAlert.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<DataGroup?> {
                return arrayOfNulls(size)
            }
        }
    }

}
