/*
 * Describes a PK prop: id, name, use count, icon, countdown, duration and four HUD texts, written
 * to and read back from an Android Parcel field by field.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomPKProps(
    /** 道具id**/
    var id: String = "",
    /** 道具名称**/
    var name: String? = null,
    /** 道具使用次数**/
    var value: Int = 0,
    /** 道具图标**/
    var icon: String? = null,
    /** 道具作用倒计时**/
    var countdown: Long = 0L,
    /** 道具作用时长**/
    var duration: Int = 0,
    /** 道具作用HUD**/
    var hud_info: String? = null,
    /** 被道具使用的HUD**/
    var hud_tips: String? = null,
    /** 道具作用 HUD**/
    var hud_info_target: String? = null,
    /** 被道具使用HUD**/
    var hud_tips_target: String? = null
) : Parcelable {

    /**
     * Reads ten values in the same order and types as writeToParcel; only id uses !!, so a null id
     * in the parcel throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Nullable strings go straight through writeString, which can store null, so they need no
     * presence flag as in RoomPK.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(value)
        parcel.writeString(icon)
        // countdown is a Long and duration an Int, so these writes must stay matched with readLong
        // and readInt in the constructor.
        parcel.writeLong(countdown)
        parcel.writeInt(duration)
        parcel.writeString(hud_info)
        parcel.writeString(hud_tips)
        parcel.writeString(hud_info_target)
        parcel.writeString(hud_tips_target)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomPKProps> {
        override fun createFromParcel(parcel: Parcel): RoomPKProps {
            return RoomPKProps(parcel)
        }

        override fun newArray(size: Int): Array<RoomPKProps?> {
            return arrayOfNulls(size)
        }
    }
}
