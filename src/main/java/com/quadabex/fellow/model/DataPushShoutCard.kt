/*
 * Makes a content string and an integer wealth_level Parcelable: they are written as a string then
 * an int and read back in that order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/** 喊话卡消息*/
data class DataPushShoutCard(
    var content: String,
    var wealth_level: Int
) : Parcelable {
    /**
     * Swapping these reads would misalign the parcel; the !! throws if content came back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt()
    )

    /**
     * The write order must match the order the parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
        parcel.writeInt(wealth_level)
    }

    /**
     * Returns zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataPushShoutCard> {
        override fun createFromParcel(parcel: Parcel): DataPushShoutCard {
            return DataPushShoutCard(parcel)
        }

        override fun newArray(size: Int): Array<DataPushShoutCard?> {
            return arrayOfNulls(size)
        }
    }
}
