/*
 * Global packet response made Parcelable by hand: a message, a status code, a status text and an
 * optional list of gifts.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataGlobalPacket(
    var msg: String? = null,
    var status: Int = 0,
    var status_txt: String? = null,
    var gift_list: List<DataGlobalPacketGift>? = null

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msg)
        parcel.writeInt(status)
        parcel.writeString(status_txt)
        // A leading int flag tells null (0) from present (1), so a null list and an empty list
        // come back as different values; for two gifts the parcel holds 1, 2, then each gift's
        // fields.
        if (gift_list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(gift_list!!.size)
            gift_list!!.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    companion object CREATOR : Parcelable.Creator<DataGlobalPacket> {
        override fun createFromParcel(parcel: Parcel): DataGlobalPacket {
            val msg = parcel.readString()
            val status = parcel.readInt()
            val statustxt = parcel.readString()
            var gift: ArrayList<DataGlobalPacketGift>?
            if (parcel.readInt() == 0) {
                gift = null
            } else {
                val size = parcel.readInt()
                gift = arrayListOf()
                // A count of zero leaves an empty list rather than null.
                for (index in 0 until size) {
                    gift.add(DataGlobalPacketGift.createFromParcel(parcel))
                }
            }
            return DataGlobalPacket(msg, status, statustxt, gift)
        }

        override fun newArray(size: Int): Array<DataGlobalPacket?> {
            return arrayOfNulls(size)
        }
    }
}
