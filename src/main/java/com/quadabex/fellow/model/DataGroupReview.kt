/*
 * Parcelable data class for a group review entry with a name, a photo list, a bio and reject text,
 * all nullable.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataGroupReview(var name: String?, var photos: ArrayList<String>?, var bio: String?, var reject: String?) : Parcelable {
    
    override fun describeContents(): Int {
        return 0
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(name)
            // writeStringList marks a null list so createStringArrayList returns null again, while
            // an empty list comes back as an empty ArrayList.
            writeStringList(photos)
            writeString(bio)
            writeString(reject)
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataGroupReview> = object : Parcelable.Creator<DataGroupReview> {
            override fun createFromParcel(parcel: Parcel) =DataGroupReview(parcel.readString(), parcel.createStringArrayList(),
                parcel.readString(), parcel.readString())
            override fun newArray(size: Int) = arrayOfNulls<DataGroupReview?>(size)
        }
    }

}
