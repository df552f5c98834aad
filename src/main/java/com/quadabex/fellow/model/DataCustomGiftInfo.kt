/*
 * Carries a count and a list of strings, and writes them to a Parcel in that order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataCustomGiftInfo(val count: Int, val list: List<String>): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeStringList(list)
    }

    companion object CREATOR : Parcelable.Creator<DataCustomGiftInfo> {
        override fun createFromParcel(parcel: Parcel): DataCustomGiftInfo {
            // Reads the int before the string list, in the same order that writeToParcel writes
            // them.
            return DataCustomGiftInfo(parcel.readInt(), parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<DataCustomGiftInfo?> {
            return arrayOfNulls(size)
        }
    }

}
