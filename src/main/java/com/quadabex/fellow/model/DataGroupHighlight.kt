/*
 * Makes a pair of optional SearchHighlight values, name and bio, Parcelable so they can pass
 * through a Parcel. Each value is written as an int presence flag, followed by its own fields only
 * when that flag is 1.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataGroupHighlight(var name: SearchHighlight?, var bio: SearchHighlight?) : Parcelable {
    
    override fun describeContents(): Int {
        return 0
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // Flag 0 alone stands for null, and the reader then reads no SearchHighlight data for
            // that slot.
            if (null == this@DataGroupHighlight.name) {
                writeInt(0)
            } else {
                writeInt(1)
                this@DataGroupHighlight.name?.writeToParcel(this, flags)
            }
            if (null == this@DataGroupHighlight.bio) {
                writeInt(0)
            } else {
                writeInt(1)
                this@DataGroupHighlight.bio?.writeToParcel(this, flags)
            }
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataGroupHighlight> = object : Parcelable.Creator<DataGroupHighlight> {
            // Reads the flag and body for name before bio, which must mirror the write order or
            // later fields shift.
            override fun createFromParcel(parcel: Parcel) = DataGroupHighlight(
                if (parcel.readInt() == 0) null else SearchHighlight.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else SearchHighlight.CREATOR.createFromParcel(parcel)
            )
            override fun newArray(size: Int) = arrayOfNulls<DataGroupHighlight?>(size)
        }
    }
}
