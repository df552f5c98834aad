/*
 * Holds PK state: a start time in seconds, an optional match length and optional star and screen
 * parts. It writes to and rebuilds from a Parcel by putting an int presence flag before each
 * nullable field.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * _ts defaults to the current Unix time in seconds, and duration counts from it.
 */
data class RoomPK(
    var _ts: Long = System.currentTimeMillis() / 1000,
    val match_seconds: Int? = null,
    var star: RoomPKStar? = null,
    var screen: RoomPKScreen? = null
) : Parcelable {
    /**
     * A flag of 0 means null; otherwise the value follows, and star and screen are read in place
     * by their own creators.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        if (parcel.readInt() == 0) {
            null
        } else parcel.readInt(),
        if (parcel.readInt() == 0) {
            null
        } else RoomPKStar.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) {
            null
        } else RoomPKScreen.CREATOR.createFromParcel(parcel)
    )

    /** 是否正在PK**/
    fun isPKing(): Boolean {
        // match_seconds alone does not count as PKing.
        return star != null || screen != null
    }

    fun duration(): Long {
        // For example, _ts 1000 with the clock at 1030000 ms gives 30 seconds.
        return System.currentTimeMillis() / 1000 - _ts
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(_ts)
        // Writes 0 for null, or 1 then the value, so the constructor knows whether a value
        // follows.
        if (match_seconds == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(match_seconds)
        }

        if (star == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            star?.writeToParcel(parcel, flags)
        }

        if (screen == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            screen?.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomPK> {
        override fun createFromParcel(parcel: Parcel): RoomPK {
            return RoomPK(parcel)
        }

        override fun newArray(size: Int): Array<RoomPK?> {
            return arrayOfNulls(size)
        }
    }
}
