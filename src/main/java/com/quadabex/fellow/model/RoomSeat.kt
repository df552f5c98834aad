/*
 * Describes one seat in a room, with its optional id, title, lock, user, mute and charm state and
 * a required position, and parcels it. Every nullable field except title is written as an int flag
 * of 0 or 1, followed by its value only when present. The parcel constructor reads the same
 * sequence back, and CREATOR delegates to that constructor.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

@Suppress("MemberVisibilityCanBePrivate")
data class RoomSeat (
    val id: Long? = null,
    val title: String? = null,
    val locked: Boolean? = null,
    val user: User? = null,
    val mute: Boolean? = null,
    val charm: Int? = null,

    val position: Int, // 坑位
): Parcelable {
    /**
     * The read order must mirror writeToParcel exactly; for example, a seat with only position 3
     * reads int 0, a null string, ints 0, 0, 0, 0, then 3.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else User.createFromParcel(
            parcel
        ),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeString(title)
        if (locked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Locked is stored as 1 or 0 and read back as "not 0", so true and false both survive
            // the round trip.
            parcel.writeInt(if (locked) 1 else 0)
        }
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
        if (mute == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (mute) 1 else 0)
        }
        if (charm == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(charm)
        }
        parcel.writeInt(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomSeat> {
        override fun createFromParcel(parcel: Parcel): RoomSeat {
            return RoomSeat(parcel)
        }

        override fun newArray(size: Int): Array<RoomSeat?> {
            return arrayOfNulls(size)
        }
    }
}
