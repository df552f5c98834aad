/*
 * Makes an icon and content pair Parcelable by writing both strings and reading them back in the
 * same order through CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/** 礼物消息*/
data class DataPushGift(
    var icon: String,
    var content: String
) : Parcelable {
    /**
     * The read order must match writeToParcel; the !! throws if either string was null in the
     * parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the parcel constructor, and newArray returns an array of
     * nulls.
     */
    companion object CREATOR : Parcelable.Creator<DataPushGift> {
        override fun createFromParcel(parcel: Parcel): DataPushGift {
            return DataPushGift(parcel)
        }

        override fun newArray(size: Int): Array<DataPushGift?> {
            return arrayOfNulls(size)
        }
    }
}
