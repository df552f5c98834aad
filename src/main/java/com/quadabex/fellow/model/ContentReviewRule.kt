/*
 * A Parcelable rule made of a type, a value and an optional ratio. writeToParcel and
 * createFromParcel must keep the same field order: two strings, then an int flag, then a float
 * only when the flag is 1.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class ContentReviewRule(
    var type: String? = null,
    var value: String? = null,
    var ratio: Float? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(value)
        val ratio = this.ratio
        // A null ratio is written as flag 0 with no float, so the reader never consumes a float
        // that was never written.
        if (ratio == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(ratio)
        }
    }

    companion object CREATOR : Parcelable.Creator<ContentReviewRule> {
        override fun createFromParcel(parcel: Parcel): ContentReviewRule {
            return ContentReviewRule(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readFloat()
                }
            )
        }

        override fun newArray(size: Int): Array<ContentReviewRule?> {
            return arrayOfNulls(size)
        }
    }
}
