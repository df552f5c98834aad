/*
 * Result of a global packet action, carrying a success message, a status code and a status text,
 * and written as string, int, string. createFromParcel reads the fields in the same order, and
 * either string may be null because writeString and readString carry null through.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataGlobalPacketResult(
    var success_msg: String? = null,
    var status: Int = 0,
    var status_txt: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(success_msg)
        parcel.writeInt(status)
        parcel.writeString(status_txt)
    }

    companion object CREATOR : Parcelable.Creator<DataGlobalPacketResult> {
        override fun createFromParcel(parcel: Parcel): DataGlobalPacketResult {
            return DataGlobalPacketResult(
                parcel.readString(), parcel.readInt(), parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DataGlobalPacketResult?> {
            return arrayOfNulls(size)
        }
    }
}
