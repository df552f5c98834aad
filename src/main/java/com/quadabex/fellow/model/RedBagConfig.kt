/*
 * Carries a flag, a tips text and an optional list of rules across an Android Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order, because values are read
 * back by position.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RedBagConfig(
    val message_packet: Boolean = false,
    val tips: String = "",
    val rules: MutableList<String>? = null,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.createStringArrayList()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stored as 1 or 0, and the reader treats any nonzero Int as true.
        parcel.writeInt(if (message_packet) 1 else 0)
        parcel.writeString(tips)
        parcel.writeStringList(rules)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RedBagConfig> {
        override fun createFromParcel(parcel: Parcel): RedBagConfig {
            return RedBagConfig(parcel)
        }

        override fun newArray(size: Int): Array<RedBagConfig?> {
            return arrayOfNulls(size)
        }
    }

}
