/*
 * Wraps a single nullable HTML string so it can travel in a Parcel. The one string, including
 * null, is written and read back in the same slot.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class SearchHighlight(
    var html: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(html)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchHighlight> {
        override fun createFromParcel(parcel: Parcel): SearchHighlight {
            return SearchHighlight(parcel)
        }

        override fun newArray(size: Int): Array<SearchHighlight?> {
            return arrayOfNulls(size)
        }
    }

}
