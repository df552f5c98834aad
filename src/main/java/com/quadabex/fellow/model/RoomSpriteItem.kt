/*
 * Carries a room sprite's id, icon, name and optional red-bag flag through an Android Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomSpriteItem(
    val id: String,
    val icon: String = "",
    val name: String = "",
    val is_red_bag: Boolean? = null
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel wrote them. The flag read gives null when the marker
     * int is 0; otherwise any nonzero second int means true. For example, false is written as 1
     * then 0 and reads back as false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(icon)
        parcel.writeString(name)
        // A leading 0 marks a null flag; otherwise 1 is followed by the value
        if (is_red_bag == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (is_red_bag) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomSpriteItem> {
        override fun createFromParcel(parcel: Parcel): RoomSpriteItem {
            return RoomSpriteItem(parcel)
        }

        override fun newArray(size: Int): Array<RoomSpriteItem?> {
            return arrayOfNulls(size)
        }
    }

}
