/*
 * Holds a check-in place name and its coordinates. Gson fills it from JSON, and it travels between
 * components as a Parcelable, with lat and lng each written behind a presence flag.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CheckInLocation(
    @SerializedName("title") val name: String? = null,
    var lat: Double? = null,
    var lng: Double? = null
) :
    Parcelable {
    companion object CREATOR : Parcelable.Creator<CheckInLocation> {
        override fun createFromParcel(parcel: Parcel): CheckInLocation {
            return CheckInLocation(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<CheckInLocation?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The 0/1 flag lets a missing coordinate come back as null rather than 0.0.
        if (lat == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(lat!!)
        }
        if (lng == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(lng!!)
        }
    }
}
