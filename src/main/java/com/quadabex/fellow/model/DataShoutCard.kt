/*
 * Carries an eleven-field card record and makes it Parcelable, so it can be written to an Android
 * Parcel and rebuilt from one. The secondary constructor must read fields in exactly the order
 * writeToParcel writes them, because a Parcel holds values only in sequence.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataShoutCard(
    val id: String,
    val demo_text: String,
    val demo_level: Int,
    val demo_desc: String,
    val msg: String,
    val item_type: Int,
    val count: Int,
    val success_msg: String? = null,
    val status: Int,
    val status_txt: String,
    val icon: String
) : Parcelable {
    /**
     * Mirrors writeToParcel field by field. success_msg is the only string read without !!, since
     * it is the only nullable string property. Any change to field order or types must be made in
     * both places.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(demo_text)
        parcel.writeInt(demo_level)
        parcel.writeString(demo_desc)
        parcel.writeString(msg)
        parcel.writeInt(item_type)
        parcel.writeInt(count)
        parcel.writeString(success_msg)
        parcel.writeInt(status)
        parcel.writeString(status_txt)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable machinery looks up CREATOR to rebuild single instances from a Parcel.
     * It also uses it to allocate typed arrays, which newArray returns filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<DataShoutCard> {
        override fun createFromParcel(parcel: Parcel): DataShoutCard {
            return DataShoutCard(parcel)
        }

        override fun newArray(size: Int): Array<DataShoutCard?> {
            return arrayOfNulls(size)
        }
    }
}
