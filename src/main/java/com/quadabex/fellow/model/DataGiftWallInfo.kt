/*
 * Gift wall user entry written into a Parcel as a user, an int rank and custom gift info, with
 * each nested object writing its own fields inline. createFromParcel calls each type's creator in
 * the same sequence, so the writes and reads must stay aligned.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 礼物墙用户信息
 */
class DataGiftWallInfo(val user: User, var rank: Int, val custom_gift: DataCustomGiftInfo) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        user.writeToParcel(parcel, flags)
        parcel.writeInt(rank)
        custom_gift.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<DataGiftWallInfo> {
        override fun createFromParcel(parcel: Parcel): DataGiftWallInfo {
            return DataGiftWallInfo(
                User.createFromParcel(parcel),
                parcel.readInt(), DataCustomGiftInfo.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<DataGiftWallInfo?> {
            return arrayOfNulls(size)
        }
    }
}
