/*
 * Describes a room category by id, name, a pair flag and an optional icon, and parcels these four
 * fields. The Parcel constructor reads them in writeToParcel's order, and asserts that id and name
 * are non-null on read.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomCategory(
    var id: String = "",
    var name: String = "",
    var pair: Boolean = false,
    var icon: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        // The Boolean is written as 1 or 0, and any nonzero Int reads back as true.
        parcel.writeInt(if (pair) 1 else 0)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomCategory> {
        override fun createFromParcel(parcel: Parcel): RoomCategory {
            return RoomCategory(parcel)
        }

        override fun newArray(size: Int): Array<RoomCategory?> {
            return arrayOfNulls(size)
        }
    }

}
