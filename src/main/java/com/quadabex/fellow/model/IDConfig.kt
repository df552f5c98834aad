/*
 * Parcels an IDConfig by writing ratio, icon and color, then rebuilding it from those values in
 * the same order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class IDConfig(val ratio: Float = 2.4f, val icon: String = "",val color: String="") : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(this.ratio)
        out.writeString(this.icon)
        out.writeString(this.color)
    }

    companion object CREATOR : Parcelable.Creator<IDConfig> {
        override fun createFromParcel(parcel: Parcel): IDConfig {
            // Reads must follow writeToParcel's order of float, string, string; the !! holds
            // because both strings come from non-null fields.
            return IDConfig(parcel.readFloat(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<IDConfig?> {
            return arrayOfNulls(size)
        }
    }
}
