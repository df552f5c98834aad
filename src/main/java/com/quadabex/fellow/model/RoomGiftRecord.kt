/*
 * Carries one gift entry, made of a name, an optional score, a count and an optional user, across
 * Android Parcels. writeToParcel and the private Parcel constructor, which CREATOR calls, must use
 * the same field order: name, then a presence marker and the score, then count, then a presence
 * marker and the nested user.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomGiftRecord(
    val name: String = "",
    val score: Int? = 0,
    val count: Int = 1,
    val user: User? = null
) : Parcelable {
    /**
     * The !! makes reading throw if the parcel's name slot holds null, so no record is built in
     * that case.
     */
    private constructor(source: Parcel) : this(
        source.readString()!!,
        if (source.readInt() == 0) null else source.readInt(),
        source.readInt(),
        if (source.readInt() != 0) User.CREATOR.createFromParcel(source) else null
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        if (score == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(score)
        }
        dest.writeInt(count)
        if (user == null) dest.writeInt(0) else {
            dest.writeInt(1)
            user.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoomGiftRecord> = object : Parcelable.Creator<RoomGiftRecord> {
            override fun createFromParcel(source: Parcel): RoomGiftRecord = RoomGiftRecord(source)
            override fun newArray(size: Int): Array<RoomGiftRecord?> = arrayOfNulls(size)
        }
    }
}
