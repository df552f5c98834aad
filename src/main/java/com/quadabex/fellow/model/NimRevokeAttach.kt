/*
 * Holds four nullable strings about a message revocation, starting with the revoking user's id.
 * They are parcelled as plain strings in declaration order, with no presence flags.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class NimRevokeAttach(
    var revoke_user_id: String? = null,
    var revoke_user_msg: String? = null,
    var be_revoked_user_msg: String? = null,
    var revoked_user_msg: String? = null
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(revoke_user_id)
        out.writeString(revoke_user_msg)
        out.writeString(be_revoked_user_msg)
        out.writeString(revoked_user_msg)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NimRevokeAttach> {
            override fun createFromParcel(parcel: Parcel): NimRevokeAttach {
                // The reads follow the same order as writeToParcel. Because no flags or counts are
                // written, adding or reordering a field needs matching changes on both sides.
                return NimRevokeAttach(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<NimRevokeAttach?> {
                return arrayOfNulls(size)
            }
        }
    }
}
