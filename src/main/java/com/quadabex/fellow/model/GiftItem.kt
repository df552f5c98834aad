/*
 * Writes a gift item's fields to a Parcel and rebuilds the item from them in the same order.
 * Strings go straight through writeString, while each nullable number or boolean is preceded by a
 * 1 or 0 flag so that null can be told apart from a value.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class GiftItem(
        val id: String? = null,
        val item_type: Int? = null,
        val desc: String? = null,
        val card_type: String? = null,
        val info: String? = null,
        val expire_at: Double? = null,
        val prompt: Boolean? = true
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        if (item_type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(item_type)
        }
        out.writeString(desc)
        out.writeString(card_type)
        out.writeString(info)
        if (expire_at == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(expire_at)
        }
        if (prompt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The boolean is stored as an int, so true is written as the pair 1, 1 and false as 1,
            // 0.
            out.writeInt(if (prompt) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<GiftItem> {

        override fun createFromParcel(parcel: Parcel): GiftItem {
            // Kotlin evaluates arguments left to right, which keeps each value read after the flag
            // it was written behind. Because prompt is passed explicitly, a stored null stays null
            // and does not take the default true.
            return GiftItem(parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<GiftItem?> {
            return arrayOfNulls(size)
        }
    }
}
