/*
 * Wraps three optional integers, host_level, host_value and rank, so they can pass through
 * Parcels. Each field is stored as a presence marker int, followed by the value only when the
 * field is non-null. The private constructor reads the fields back in the same order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomHostRank(
    val host_level: Int? = null,
    val host_value: Int? = null,
    val rank: Int? = null
) : Parcelable {
    /**
     * Example: RoomHostRank(5, null, 2) is written as 1, 5, 0, 1, 2. Each argument here reads one
     * marker, and reads one more int only when that marker is non-zero.
     */
    private constructor(source: Parcel) : this(
        if (source.readInt() == 0) null else source.readInt(),
        if (source.readInt() == 0) null else source.readInt(),
        if (source.readInt() == 0) null else source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (host_level == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(host_level)
        }
        if (host_value == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(host_value)
        }
        if (rank == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(rank)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoomHostRank> = object : Parcelable.Creator<RoomHostRank> {
            override fun createFromParcel(source: Parcel): RoomHostRank = RoomHostRank(source)
            override fun newArray(size: Int): Array<RoomHostRank?> = arrayOfNulls(size)
        }
    }
}
