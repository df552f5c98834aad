/*
 * Single gift entry of a global packet, written as id, count and icon in that order.
 * DataGlobalPacket writes and reads these records back to back inside its own parcel, so the field
 * order here must stay fixed.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataGlobalPacketGift(
    var id: String,
    var count: Int,
    var icon: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(count)
        parcel.writeString(icon)
    }

    companion object CREATOR : Parcelable.Creator<DataGlobalPacketGift> {
        override fun createFromParcel(parcel: Parcel): DataGlobalPacketGift {
            return DataGlobalPacketGift(parcel.readString(), parcel.readInt(), parcel.readString())
        }

        override fun newArray(size: Int): Array<DataGlobalPacketGift?> {
            return arrayOfNulls(size)
        }
    }
}
