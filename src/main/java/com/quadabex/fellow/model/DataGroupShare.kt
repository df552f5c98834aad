/*
 * Parcelable holder for five share strings, title, desc, link, thumb and wb_title, written and
 * read back in that exact order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataGroupShare(var title: String, var desc: String, var link: String, var thumb: String, var wb_title: String)
    : Parcelable {
    override fun describeContents(): Int {
        return 0
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(title)
            writeString(desc)
            writeString(link)
            writeString(thumb)
            writeString(wb_title)
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataGroupShare> = object : Parcelable.Creator<DataGroupShare> {
            // Each read is asserted non-null with !!, matching the non-null properties, so a
            // parcel holding a null string here throws instead of building the object.
            override fun createFromParcel(parcel: Parcel) = DataGroupShare(
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!
            )
            override fun newArray(size: Int) = arrayOfNulls<DataGroupShare?>(size)
        }
    }
}
