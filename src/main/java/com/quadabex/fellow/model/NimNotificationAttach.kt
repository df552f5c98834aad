/*
 * Holds a group notification's payload, an optional group plus two HTML strings. It parcels an int
 * presence flag, then the group's own strings when the flag is 1, then html and my_html.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class NimNotificationAttach(
    var group: NimGroup? = null,
    var html: String? = null,
    var my_html: String? = null
) : Parcelable {
    /**
     * False only when all three fields are null, for example an attach built with no arguments.
     */
    fun isValid(): Boolean =
        group != null || html != null || my_html != null

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (group == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            group!!.writeToParcel(out, flags)
        }

        out.writeString(html)
        out.writeString(my_html)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NimNotificationAttach> {
            override fun createFromParcel(parcel: Parcel): NimNotificationAttach {
                return NimNotificationAttach(
                    (if (parcel.readInt() == 0) null else NimGroup.CREATOR.createFromParcel(parcel)),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<NimNotificationAttach?> {
                return arrayOfNulls(size)
            }
        }
    }
}
