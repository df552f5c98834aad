/*
 * Holds a chat user's id and profile fields and lets them be written to a Parcel and rebuilt from
 * one. writeToParcel writes the six fields in a fixed order and CREATOR reads them back in that
 * same order. Adding or reordering a field means changing both sides together.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 用户信息
 */
data class NimUser(var id: String, // 网易云信云信ID
              var name: String?, // 用户名称
              var gender: String? = null, // 性别
              var avatar: String? = null, // 用户头像
              var badges: ArrayList<String>? = null, // 用户徽章
              var uid: Int? = null) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(gender)
        parcel.writeString(avatar)
        parcel.writeStringList(badges)
        // 0 marks a missing uid, otherwise 1 is followed by the value
        parcel.writeInt(if (uid == null) 0 else {
            // This write runs while the outer writeInt argument is still being evaluated, so the 1
            // lands in the parcel before the value itself.
            parcel.writeInt(1)
            uid ?: 0
        })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NimUser> = object : Parcelable.Creator<NimUser> {
            override fun createFromParcel(parcel: Parcel): NimUser {
                // Reads must follow writeToParcel's order exactly; a null id in the parcel throws
                // here because of the non-null assertion.
                return NimUser(
                        id = parcel.readString()!!,
                        name = parcel.readString(),
                        gender = parcel.readString(),
                        avatar = parcel.readString(),
                        badges = parcel.createStringArrayList(),
                        uid = if (parcel.readInt() == 0) null else parcel.readInt())
            }

            override fun newArray(size: Int): Array<NimUser?> = arrayOfNulls(size)
        }
    }
}
