/*
 * Pairs an optional user with an optional score and parcels both, marking each nullable field with
 * a leading int flag of 0 for null or 1 for present.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 最佳MVP信息
 */
@Suppress("PropertyName")
data class RoomPKStarMVP(
    val user: User? = null,
    val score: Int? = null,
): Parcelable {
    /**
     * Each flag is read before its value, and a 0 flag reads no payload, so a null user followed
     * by score 7 is read from the ints 0, 1, 7.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else User.createFromParcel(
            parcel
        ),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
        if (score == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(score)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomPKStarMVP> {
        override fun createFromParcel(parcel: Parcel): RoomPKStarMVP {
            return RoomPKStarMVP(parcel)
        }

        override fun newArray(size: Int): Array<RoomPKStarMVP?> {
            return arrayOfNulls(size)
        }
    }
}
