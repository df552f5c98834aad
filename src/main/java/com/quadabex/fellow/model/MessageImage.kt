/*
 * Carries an image reference with its width and height, defaulting to 100 by 100, and parcels it
 * as a string followed by two ints with no null flags, since both sizes are non-null.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class MessageImage(
    val url: String = "",
    val width: Int = 100,
    val height: Int = 100,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessageImage> {
            // Reads url, width and height in the order writeToParcel wrote them.
            override fun createFromParcel(parcel: Parcel): MessageImage {
                return MessageImage(
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<MessageImage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
