/*
 * Banner entry parcelled as two strings and then a double, and read back in that same order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataMineBanner(var image: String, var link: String, var ratio: Double) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image)
        parcel.writeString(link)
        parcel.writeDouble(ratio)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DataMineBanner> {
        /**
         * readString() returns a nullable String, so !! turns a missing image or link into an
         * exception on read.
         */
        override fun createFromParcel(parcel: Parcel): DataMineBanner = DataMineBanner(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble())

        override fun newArray(size: Int): Array<DataMineBanner?> = arrayOfNulls(size)
    }
}
