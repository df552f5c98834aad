/*
 * Carries one mount entry across Android Parcels: writeToParcel writes fields in a fixed order and
 * createFromParcel reads them back in that same order, so both sides must change together.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataLiveMount(val id: String,
                    val name: String?,
                    val is_use: Boolean?,
                    val icon: String?,
                    val has_txt: String?,
                    val is_has: Boolean?,
                    val type: Int?) : Parcelable {

    // Nullable values are written as a presence flag followed by the value
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // id is written first and read back with !!, so it must stay non-null.
        parcel.writeString(id)
        parcel.writeString(name)
        if (is_use == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A present true is stored as 1,1 and false as 1,0, while null is a lone 0.
            parcel.writeInt(if (is_use) 1 else 0)
        }
        parcel.writeString(icon)
        parcel.writeString(has_txt)
        if (is_has == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (is_has) 1 else 0)
        }
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DataLiveMount> {
        /**
         * Kotlin evaluates arguments left to right, so each presence flag is read before the int
         * it guards.
         */
        override fun createFromParcel(parcel: Parcel): DataLiveMount = DataLiveMount(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt())

        override fun newArray(size: Int): Array<DataLiveMount?> = arrayOfNulls(size)
    }
}
