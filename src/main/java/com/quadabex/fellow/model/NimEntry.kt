/*
 * Wraps either a chat user or a group as one session target, deriving id, name, avatar and session
 * type from whichever is set. Parcelling writes each of the three nullable fields behind an int
 * flag (0 for absent, 1 for present) in the order user, group, rawGroup. CREATOR reads the flags
 * and objects back in that same order, so the two must change together.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

data class NimEntry(
    var user: NimUser? = null,
    var group: NimGroup? = null,
    var rawGroup: DataGroup? = null
) : Parcelable {
    /**
     * A user whose id is null falls through to the group's id. When both are null the result is
     * the empty string rather than null.
     */
    val id: String get() = user?.id ?: group?.id ?: ""
    val name: String? get() = user?.name ?: group?.name
    val remark: String?
        get() {
            val entryUser = user
            // Unlike name, once a user is set the user's remark() is returned as is and never
            // falls back to the group name.
            return if (entryUser == null) group?.name else entryUser.remark()
        }
    val avatar: String? get() = user?.avatar ?: group?.avatar

    val isGroup: Boolean get() = group != null

    /**
     * This follows isGroup, so an entry holding both a user and a group is a Team session even
     * though id, name and avatar prefer the user.
     */
    val sessionType: SessionTypeEnum get() = if (isGroup) SessionTypeEnum.Team else SessionTypeEnum.P2P

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (user == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            user!!.writeToParcel(out, flags)
        }

        if (group == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            group!!.writeToParcel(out, flags)
        }

        if (rawGroup == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            rawGroup!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NimEntry> {
            override fun createFromParcel(parcel: Parcel): NimEntry {
                // Each readInt consumes the presence flag written before that object, so the
                // nested creators start reading exactly where their own data begins.
                return NimEntry(
                    (if (parcel.readInt() == 0) null else NimUser.CREATOR.createFromParcel(parcel)),
                    (if (parcel.readInt() == 0) null else NimGroup.CREATOR.createFromParcel(parcel)),
                    (if (parcel.readInt() == 0) null else DataGroup.CREATOR.createFromParcel(parcel))
                )
            }

            override fun newArray(size: Int): Array<NimEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
