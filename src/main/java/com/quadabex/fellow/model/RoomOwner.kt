/*
 * Holds the owner's id, role, fm and playing values, and writes them to and rebuilds them from an
 * Android Parcel.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomOwner(
    /** 房间拥有者用户id**/
    var id: String = "",
    /** 拥有者在房间的角色**/
    var role: Int = 0,
    /** 房间拥有者用户 麦序状态**/
    var fm: String = "",
    /** 拥有者播放状态**/
    var playing: String? = ""
) : Parcelable {

    /**
     * Reads id, role, fm and playing in the order writeToParcel writes them; the !! on id and fm
     * throws if the parcel holds null there.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(role)
        parcel.writeString(fm)
        parcel.writeString(playing)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this static CREATOR when it rebuilds a RoomOwner from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RoomOwner> {
        override fun createFromParcel(parcel: Parcel): RoomOwner {
            return RoomOwner(parcel)
        }

        override fun newArray(size: Int): Array<RoomOwner?> {
            return arrayOfNulls(size)
        }
    }
}
