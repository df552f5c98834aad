/*
 * Holds a host's display data (title, subtitle, level, room id and an optional top user) and
 * carries it across Android Parcels. The Parcel constructor must read fields in the same order
 * that writeToParcel writes them. A 0 or 1 flag placed before the nested User marks whether it is
 * present.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UserHostInfo(val title: String = "",
                        val subtitle: String = "",
                        val level: Int = 0,
                        val room_id: String = "",
                        val top_user: User? = null) : Parcelable
{
    // Reads fields in writeToParcel's order; a null string in the Parcel throws here because of
    // the !! checks.
    constructor(parcel: Parcel) : this(parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel))

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeInt(level)
        parcel.writeString(room_id)
        // The flag lets the reader skip User parsing entirely when no top user was written.
        if (top_user == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            top_user.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserHostInfo>
    {
        override fun createFromParcel(parcel: Parcel) = UserHostInfo(parcel)

        override fun newArray(size: Int): Array<UserHostInfo?> = arrayOfNulls(size)
    }
}
