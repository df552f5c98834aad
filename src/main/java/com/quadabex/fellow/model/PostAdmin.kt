/*
 * Carries an admin notice's title, alert and action and moves them through a Parcel as three
 * strings in this fixed order, which writeToParcel and createFromParcel must keep matching.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class PostAdmin(
    val title: String = "",
    val alert: String = "",
    val action: String = ""
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PostAdmin> {
            override fun createFromParcel(src: Parcel): PostAdmin {
                return PostAdmin(
                    src.readString(),
                    src.readString(),
                    src.readString()
                )
            }

            override fun newArray(size: Int): Array<PostAdmin?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(alert)
        dest.writeString(action)
    }
}
