/*
 * Carries a group invitation as five nullable strings: title, group id, invite id, avatar and
 * link. Every field defaults to null, so a partly filled invite can still be parcelled, and each
 * value, null included, comes back unchanged through createFromParcel.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class NimGroupInvite(
    var title: String? = null,
    var group_id: String? = null,
    var invite_id: String? = null,
    var avatar: String? = null,
    var link: String? = null
) : Parcelable {
    override fun describeContents() = 0

    /**
     * createFromParcel reads these five strings in order into the constructor. Reordering the
     * writes or the constructor parameters silently swaps fields on the read side.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(group_id)
        out.writeString(invite_id)
        out.writeString(avatar)
        out.writeString(link)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NimGroupInvite> {
            override fun createFromParcel(parcel: Parcel): NimGroupInvite {
                // The arguments are positional, so the n-th readString lands in the n-th
                // constructor parameter.
                return NimGroupInvite(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<NimGroupInvite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
