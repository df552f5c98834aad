/*
 * Carries a channel's details and parcels them for passing between Android components.
 * writeToParcel and CREATOR share one field order, and category is written behind a presence flag
 * so that a null survives the round trip.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Channel(
    val id: String,
    val name: String,
    val avatar: String?,
    val category: Int?,
    val demo: String?,
    val background: String?
) :
    Parcelable {
    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            // id and name are asserted non-null, so reading a parcel that holds null in either
            // slot throws.
            return Channel(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(avatar)
        if (category == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(category)
        }
        parcel.writeString(demo)
        parcel.writeString(background)
    }

    fun isOther(): Boolean {
        // True only for category 10; a null category gives false.
        return category != null && category == 10
    }
}
