/*
 * Holds an alert's id, can_close flag, optional url and text, and parcels them in declaration
 * order, with can_close written as 1 or 0.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataGroupAlert(
    var id: String,
    var can_close: Boolean,
    var url: String?,
    var text: String
) : Parcelable {
    /**
     * This write order must match the read order in createFromParcel below.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(if (can_close) 1 else 0)
        parcel.writeString(url)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataGroupAlert> {
            // id and text are asserted non-null, so a null for either throws here. Only url may
            // come back null.
            override fun createFromParcel(parcel: Parcel): DataGroupAlert {
                return DataGroupAlert(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<DataGroupAlert?> {
                return arrayOfNulls(size)
            }
        }
    }
}
