/*
 * Bundles a room list, a category list and a selected room id into a Parcel. Each list is written
 * as a count followed by that many entries. The constructor reads the same sequence back through
 * each element type's CREATOR, so the write order and the read order must stay aligned.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomStart(
    var rooms: MutableList<Room> = mutableListOf(),
    var categories: MutableList<RoomCategory> = mutableListOf(),
    var select_room_id: String? = null
): Parcelable {
    /**
     * This depends on Room and RoomCategory each reading exactly what their writeToParcel wrote,
     * or later fields come out misaligned. For example, a room count of 2 means two Room reads
     * come before the category count is read.
     */
    constructor(parcel: Parcel) : this(
        ArrayList<Room>().apply {
            val count = parcel.readInt()
            for (i in 0 until count) {
                add(Room.CREATOR.createFromParcel(parcel))
            }
        },
        ArrayList<RoomCategory>().apply {
            val count = parcel.readInt()
            for (i in 0 until count) {
                add(RoomCategory.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rooms.size)
        rooms.forEach {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeInt(categories.size)
        categories.forEach {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeString(select_room_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomStart> {
        override fun createFromParcel(parcel: Parcel): RoomStart {
            return RoomStart(parcel)
        }

        override fun newArray(size: Int): Array<RoomStart?> {
            return arrayOfNulls(size)
        }
    }
}
