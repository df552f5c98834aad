/*
 * Holds a user's numeric room role, with optional permission strings and a description. It is
 * parcelled as uid, role, permission list and description, in that order. getRoomRole converts the
 * raw role through RoomRole.from.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomUserRole(
    var uid: Int,
    var role: Int,
    var permissions: MutableList<String>? = null,
    var description: String? = null
) : Parcelable {
    /**
     * createStringArrayList reads what writeStringList wrote, so a null permissions list
     * round-trips as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.createStringArrayList(),
        parcel.readString()
    ) {
    }

    fun getRoomRole(): RoomRole {
        return RoomRole.from(role)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(uid)
        parcel.writeInt(role)
        parcel.writeStringList(permissions)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomUserRole> {
        override fun createFromParcel(parcel: Parcel): RoomUserRole {
            return RoomUserRole(parcel)
        }

        override fun newArray(size: Int): Array<RoomUserRole?> {
            return arrayOfNulls(size)
        }
    }

}
