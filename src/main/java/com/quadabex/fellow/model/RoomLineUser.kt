/*
 * Holds a raw integer status, an optional queue string and an optional User for transfer through
 * Parcels. It writes status, then queue, then a presence marker and the nested user, in the order
 * the private constructor reads them.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomLineUser(
    var status: Int = 0,
    var queue: String? = null,
    var user: User? = null
) : Parcelable {
    /**
     * A 0 marker yields a null user; any other value passes the rest of the parcel to
     * User.CREATOR.
     */
    private constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        if (source.readInt() == 0) null else User.CREATOR.createFromParcel(source)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeString(queue)
        if (user == null) dest.writeInt(0) else {
            dest.writeInt(1)
            user?.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoomLineUser> =
            object : Parcelable.Creator<RoomLineUser> {
                override fun createFromParcel(source: Parcel): RoomLineUser = RoomLineUser(source)
                override fun newArray(size: Int): Array<RoomLineUser?> = arrayOfNulls(size)
            }
    }
}
