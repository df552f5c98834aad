/*
 * Carries a quick order's id, optional user and channel, key, remark and expiry seconds through an
 * Android Parcel. The Parcel constructor and writeToParcel share one fixed field order, and
 * CREATOR hands reading to that constructor.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class QuickOrder(
        var id : String,
        val user : User?,
        val channel : Channel?,
        val key: String,
        val remark: String?,
        val expired_secs: Int): Parcelable{

    /**
     * Reads id, then user and channel, each behind a 0/1 presence int, then key, remark and
     * expired_secs. Reordering either side shifts every later read.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            if (parcel.readInt() == 0) null else User.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Channel.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        //user
        user?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        // Channel uses the same marker scheme as user: 0 alone for null, or 1 followed by its
        // fields.
        channel?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(key)
        parcel.writeString(remark)
        parcel.writeInt(expired_secs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuickOrder> {
        override fun createFromParcel(parcel: Parcel): QuickOrder {
            return QuickOrder(parcel)
        }

        override fun newArray(size: Int): Array<QuickOrder?> {
            return arrayOfNulls(size)
        }
    }
}
