/*
 * Holds a revoke notice with an optional numeric id, a type and a user id, parceled in the order
 * id, type, user_id.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class MessageRevoke(
    val id: Int? = null,
    val type: String? = null,
    val user_id: String? = null
) : Parcelable {
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The nullable id is written either as a 0 flag alone or as a 1 flag followed by the
        // value, so id 7 writes 1,7. The constructor reads the flag before the value.
        if (null == id) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }

        parcel.writeString(type)
        parcel.writeString(user_id)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MessageRevoke> {
        override fun createFromParcel(parcel: Parcel): MessageRevoke {
            return MessageRevoke(parcel)
        }

        override fun newArray(size: Int): Array<MessageRevoke?> {
            return arrayOfNulls(size)
        }
    }
}
