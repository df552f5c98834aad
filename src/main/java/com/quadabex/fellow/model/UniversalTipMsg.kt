/*
 * Describes a closable tip with an image, texts, a button label, a link and an id, and flattens it
 * to and from an Android Parcel. The six strings and then can_close are written and read in one
 * fixed order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UniversalTipMsg(
        val img: String?,
        val title: String?,
        val subtitle: String?,
        val btn: String?,
        val link: String?,
        val id: String?,
        val can_close: Boolean = true,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(img)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(btn)
        parcel.writeString(link)
        parcel.writeString(id)
        // can_close is non-null, so it is stored as 1 or 0 with no presence flag. The reader
        // treats any nonzero value as true, so a tip that allows closing, the default, round-trips
        // as true.
        parcel.writeInt(if (can_close) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UniversalTipMsg> {
            override fun createFromParcel(parcel: Parcel): UniversalTipMsg {
                return UniversalTipMsg(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<UniversalTipMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
