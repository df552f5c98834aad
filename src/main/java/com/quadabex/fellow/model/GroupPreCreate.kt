/*
 * Writes a tips string and an optional diamond count to a Parcel and reads them back. A null
 * diamond is written as a single 0 flag with no value after it.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class GroupPreCreate(
        val tips: String?,
        val diamond: Int?= 100
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(tips)
        // The block runs before the outer writeInt, so a diamond of 100 is written as 1 then 100,
        // while null writes only the 0 that createFromParcel checks for.
        out.writeInt(if (diamond == null) 0 else {
            out.writeInt(1)
            diamond
        })
    }

    companion object CREATOR : Parcelable.Creator<GroupPreCreate> {
        override fun createFromParcel(parcel: Parcel): GroupPreCreate {
            return GroupPreCreate(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<GroupPreCreate?> {
            return arrayOfNulls(size)
        }
    }
}
