/*
 * Holds an alert's title, description and button text, all nullable, and parcels them as three
 * strings. The Parcel constructor reads them in the order writeToParcel writes them, so reordering
 * either side shifts every field.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class ReviewRulesAlert(
    val title: String? = null,
    val desc: String? = null,
    val button: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(desc)
        parcel.writeString(button)
    }

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReviewRulesAlert> {
        override fun createFromParcel(parcel: Parcel): ReviewRulesAlert {
            return ReviewRulesAlert(parcel)
        }

        override fun newArray(size: Int): Array<ReviewRulesAlert?> {
            return arrayOfNulls(size)
        }
    }

}
