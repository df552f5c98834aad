/*
 * Lets one optional message string travel through an Android Parcel by writing and reading it as a
 * single string.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataPacketTaskExtra(
    var msg: String? = null
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes; a null from readString is accepted because msg is
     * nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msg)
    }

    /**
     * Returns zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery can find it when rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<DataPacketTaskExtra> {
        override fun createFromParcel(parcel: Parcel): DataPacketTaskExtra {
            return DataPacketTaskExtra(parcel)
        }

        override fun newArray(size: Int): Array<DataPacketTaskExtra?> {
            return arrayOfNulls(size)
        }
    }
}
