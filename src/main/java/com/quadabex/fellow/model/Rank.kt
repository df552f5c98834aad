/*
 * Holds a ranking entry (score, previous and current rank, preview, user, description and
 * first-blood flag) and serializes it through an Android Parcel in a fixed order that
 * writeToParcel and the Parcel constructor share.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Rank(val score: Int, val last_rank: Int = 0, val rank: Int?, val preview: Int?, val user: User, val description :String? = null, val first_blood:Boolean? = null): Parcelable {
    /**
     * Each nullable int and the nullable Boolean are read as a presence int followed by a value.
     * User has no marker, so it is always read as present.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            com.quadabex.fellow.model.User.createFromParcel(parcel),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(score)
        parcel.writeInt(last_rank)
        rank?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        preview?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        user.writeToParcel(parcel, flags)
        parcel.writeString(description)
        // first_blood takes two ints, 1 and then 1 or 0 for true or false, or a single 0 for null.
        // For example, false writes 1, 0.
        first_blood?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Rank> {
        override fun createFromParcel(parcel: Parcel): Rank {
            return Rank(parcel)
        }

        override fun newArray(size: Int): Array<Rank?> {
            return arrayOfNulls(size)
        }
    }
}
