/*
 * Gift wall detail model that writes itself into a Parcel as its nested info followed by the total
 * and active counts, and is rebuilt by reading them back in that same order. The active and
 * deactivated gift lists start as empty mutable lists and can be replaced after construction.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 礼物墙-里面点进详情
 */
class DataGiftWall(val info: DataGiftWallInfo, val total_count: Int, val active_count: Int) : Parcelable {
    var active_list: List<DataActiveGift> = mutableListOf()
    var deactivate_list: List<DataActiveGift> = mutableListOf()
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The nested info comes first, so createFromParcel must read it before the two ints, or
        // the counts would come from the wrong bytes.
        info.writeToParcel(parcel, flags)
        parcel.writeInt(total_count)
        parcel.writeInt(active_count)
    }

    companion object CREATOR : Parcelable.Creator<DataGiftWall> {
        override fun createFromParcel(parcel: Parcel): DataGiftWall {
            return DataGiftWall(
                DataGiftWallInfo.createFromParcel(parcel),
                parcel.readInt(), parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<DataGiftWall?> {
            return arrayOfNulls(size)
        }
    }
}
