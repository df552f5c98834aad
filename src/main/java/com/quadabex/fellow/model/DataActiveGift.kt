/*
 * Describes a room gift and writes it into an Android Parcel one field at a time. writeToParcel
 * and CREATOR.createFromParcel must use the same order, because a Parcel stores no field names.
 * Each nullable nested object is preceded by an int flag: 0 means null and 1 means the object
 * follows. random_inactive nests another DataActiveGift, which is read back through the same
 * CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 房间内的粉丝团礼物，可能是活跃礼物，也可能是不活跃礼物
 *
 * @param count 礼物数量，>0 即为活跃
 */
data class DataActiveGift(
        val gift: Gift,
        val info: String?,
        var count: Int,
        val active_user: User?,
        val active_need_count: Int,
        val created_at: Double,
        val buy_info: String?,
        val random_inactive: DataActiveGift? = null
) : Parcelable {

    /**
     * True only when count is above zero, so a count of 0 or any negative count is inactive.
     */
    val isActive: Boolean
        get() = count > 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        gift.writeToParcel(dest, flags)
        dest.writeString(info)
        dest.writeInt(count)
        // For a missing user, writes only a 0 flag; otherwise writes 1 and then the user's own
        // parcel data.
        if (active_user == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            active_user.writeToParcel(dest, flags)
        }
        dest.writeInt(active_need_count)
        dest.writeDouble(created_at)
        dest.writeString(buy_info)
        if (random_inactive == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            random_inactive.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataActiveGift> = object : Parcelable.Creator<DataActiveGift> {
            // Reads values in exactly the order writeToParcel wrote them; a flag of 0 gives null
            // and reads nothing more for that field.
            override fun createFromParcel(source: Parcel): DataActiveGift =
                    DataActiveGift(
                            Gift.CREATOR.createFromParcel(source),
                            source.readString(),
                            source.readInt(),
                            if (source.readInt() == 0) null else User.CREATOR.createFromParcel(source),
                            source.readInt(),
                            source.readDouble(),
                            source.readString(),
                            if (source.readInt() == 0) null else DataActiveGift.CREATOR.createFromParcel(source)
                    )
            override fun newArray(size: Int): Array<DataActiveGift?> = arrayOfNulls(size)
        }
    }
}
