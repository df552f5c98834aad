/*
 * Holds a group's id, name and avatar as nullable strings and parcels them as three strings in
 * declaration order. NimEntry and NimNotificationAttach embed it by calling writeToParcel and
 * CREATOR directly after their own presence flag.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class NimGroup(
    var id: String?,
    var name: String?,
    var avatar: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Parcel.writeString accepts null and readString returns null for it, so missing fields
        // round-trip without flags.
        out.writeString(id)
        out.writeString(name)
        out.writeString(avatar)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NimGroup> {
            override fun createFromParcel(parcel: Parcel): NimGroup {
                return NimGroup(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<NimGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
