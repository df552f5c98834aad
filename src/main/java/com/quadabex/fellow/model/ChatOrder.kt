/*
 * Pairs an optional recent order with an optional recent service. It parcels each one by writing a
 * presence flag followed by that object's own parcel data, so reading must follow the same
 * flag-then-object order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class ChatOrder(var recent_order: Order? = null, var recent_service: Service? = null) :
    Parcelable {
    companion object CREATOR : Parcelable.Creator<ChatOrder> {
        /**
         * Each flag is read just before its object. A 0 leaves that field null and reads nothing
         * more for it.
         */
        override fun createFromParcel(parcel: Parcel): ChatOrder {
            return ChatOrder(
                if (parcel.readInt() == 0) null else Order.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Service.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<ChatOrder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (recent_order == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Delegates to the nested object's own writer on the same parcel, so its data sits
            // directly after the flag.
            recent_order!!.writeToParcel(parcel, flags)
        }

        if (recent_service == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            recent_service!!.writeToParcel(parcel, flags)
        }
    }
}
