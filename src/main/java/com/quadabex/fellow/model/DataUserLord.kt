/*
 * Holds a lord level, an ally flag and an optional hide flag, and makes them Parcelable. Booleans
 * travel as ints, and the nullable is_hide is preceded by a presence int.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataUserLord(
    var level: Int,
    var ally: Boolean,
    var is_hide: Boolean?
) : Parcelable {
    /**
     * Reads level, then ally as nonzero-means-true, then is_hide. A leading 0 means null;
     * otherwise a second int gives the value. For example, trailing ints 1,1 read as true and a
     * lone 0 reads as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(level)
        parcel.writeInt(if (ally) 1 else 0)
        // presence flag first, then the value when not null
        val hide = is_hide
        if (hide == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (hide) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataUserLord> {
        override fun createFromParcel(parcel: Parcel): DataUserLord {
            return DataUserLord(parcel)
        }

        override fun newArray(size: Int): Array<DataUserLord?> {
            return arrayOfNulls(size)
        }
    }
}
