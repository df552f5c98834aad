/*
 * Pairs an optional next Room with a list of closed strings for transfer through Parcels.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomNext(
    var next: Room? = null,
    var closed: List<String>? = null
) : Parcelable {
    /**
     * Reads a presence marker first and calls Room.CREATOR only when it is non-zero, then reads
     * the string list, matching the write order in writeToParcel.
     */
    private constructor(source: Parcel) : this(
        if (source.readInt() == 0) null else Room.CREATOR.createFromParcel(source),
        source.createStringArrayList()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (next == null) dest.writeInt(0) else {
            dest.writeInt(1)
            next?.writeToParcel(dest, flags)
        }
        // A null closed list is written so that createStringArrayList returns null when it is
        // read.
        dest.writeStringList(closed)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoomNext> = object : Parcelable.Creator<RoomNext> {
            override fun createFromParcel(source: Parcel): RoomNext = RoomNext(source)
            override fun newArray(size: Int): Array<RoomNext?> = arrayOfNulls(size)
        }
    }
}
