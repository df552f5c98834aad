/*
 * Holds a level and an ally flag and carries them across Parcels, writing the Boolean as an int.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UserLord(
        var level: Int = 0,
        var ally: Boolean = false) : Parcelable
{
    // Any nonzero int reads back as true, which matches the 1 that writeToParcel writes.
    constructor(parcel: Parcel) : this(parcel.readInt(),
            parcel.readInt() != 0)

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeInt(level)
        parcel.writeInt(if (ally) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserLord>
    {
        override fun createFromParcel(parcel: Parcel) = UserLord(parcel)

        override fun newArray(size: Int): Array<UserLord?> = arrayOfNulls(size)
    }
}
