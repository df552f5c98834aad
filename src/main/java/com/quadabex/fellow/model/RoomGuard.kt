/*
 * Holds a title, message and option string lists, and a nullable has_enter flag, and moves them
 * through Parcels. Writing and the private Parcel constructor share one field order. The lists go
 * through writeStringList and createStringArrayList, so a null list is read back as null.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomGuard(
    val title: String? = null,
    val messages: List<String>? = null,
    val options: List<String>? = null,
    var has_enter: Boolean? = null
) : Parcelable {
    /**
     * The last argument mirrors writeToParcel: a 0 marker gives null; otherwise the next int gives
     * true if it is non-zero and false if it is zero.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.createStringArrayList(),
        source.createStringArrayList(),
        if (source.readInt() == 0) null else source.readInt() != 0
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeStringList(messages)
        dest.writeStringList(options)
        // A null flag is written as a single 0; otherwise a 1 marker followed by the value
        has_enter?.run { if (this) 1 else 0 }.let {
            if (null != it) dest.writeInt(1)
            dest.writeInt(it ?: 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoomGuard> = object : Parcelable.Creator<RoomGuard> {
            override fun createFromParcel(source: Parcel): RoomGuard = RoomGuard(source)
            override fun newArray(size: Int): Array<RoomGuard?> = arrayOfNulls(size)
        }
    }
}
