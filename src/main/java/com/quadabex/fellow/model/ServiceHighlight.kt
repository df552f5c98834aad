/*
 * Holds three optional search highlights, for the name, user name and description, and makes them
 * Parcelable so they can travel inside Service. Each field is written as an int flag: 0 for null,
 * or 1 followed by the SearchHighlight payload. CREATOR reads the three flags in the same name,
 * user_name, description order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class ServiceHighlight(
    var name:SearchHighlight?,
    var user_name:SearchHighlight?,
    var description:SearchHighlight?
):Parcelable{

    /**
     * With all three fields null the parcel gets just 0, 0, 0; a present field adds 1 and then its
     * own payload before the next flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (name == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            name?.writeToParcel(parcel, flags)
        }
        if (user_name == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user_name?.writeToParcel(parcel, flags)
        }
        if (description == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            description?.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceHighlight> {
        /**
         * Each constructor argument reads its flag before deciding whether to parse a
         * SearchHighlight, so this argument order must stay identical to the write order.
         */
        override fun createFromParcel(parcel: Parcel): ServiceHighlight {
            return ServiceHighlight(
                if (parcel.readInt() == 0) null else SearchHighlight.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else SearchHighlight.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else SearchHighlight.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<ServiceHighlight?> {
            return arrayOfNulls(size)
        }
    }
}
