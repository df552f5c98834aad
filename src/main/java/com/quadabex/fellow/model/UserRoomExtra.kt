/*
 * Holds a user's per-room profile extras and converts them to and from an Android Parcel.
 * writeToParcel writes the fields in declaration order, putting a 1/0 presence flag before each
 * nullable Int or nested object and writing each Boolean as a 1 or 0 int. CREATOR.createFromParcel
 * reads back the same sequence in the same order. Any change to field order or encoding must be
 * made in both places, or later fields are read from the wrong positions.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UserRoomExtra(
    var wealth_value: Int? = null,  // 财富值
    var host_value: Int? = null,    // 主播值
    var gift_wall: UserGiftWall? = null,    // 礼物墙
    var card_bg: String? = null,    // 名片背景
    var seat_bg: String? = null,    // 麦位背景
    var is_kicked: Boolean = false, // 是否被踢房
    var is_blocked: Boolean = false,    // 是否被禁止上麦
    var disable_kick: Boolean = false,  // 是否禁止踢房
    var disable_mute: Boolean = false,  // 是否禁止禁麦
    var can_kick: Boolean = false,  // 是否可以踢房
    var can_mute: Boolean = false,  // 是否可以禁麦
    var kick_duration: String = "",  // 禁止时间
    var lord: UserLord? = null,    // 守护
    var avatar_border: String? = null,  //头像边框
    var pk_mvp: Boolean = false  //是否pk之星
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserRoomExtra> {
            override fun createFromParcel(parcel: Parcel): UserRoomExtra {
                return UserRoomExtra(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else UserGiftWall.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else UserLord.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<UserRoomExtra?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (wealth_value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(wealth_value!!)
        }
        if (host_value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(host_value!!)
        }
        if (gift_wall == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested object writes its fields straight into this parcel, with no length
            // prefix.
            gift_wall!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(card_bg)
        parcel.writeString(seat_bg)
        parcel.writeInt(if (is_kicked) 1 else 0)
        parcel.writeInt(if (is_blocked) 1 else 0)
        parcel.writeInt(if (disable_kick) 1 else 0)
        parcel.writeInt(if (disable_mute) 1 else 0)
        parcel.writeInt(if (can_kick) 1 else 0)
        parcel.writeInt(if (can_mute) 1 else 0)
        parcel.writeString(kick_duration)
        if (lord == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            lord!!.writeToParcel(parcel, flags)
        }
        // Nullable strings get no flag, because writeString and readString carry null themselves.
        parcel.writeString(avatar_border)
        parcel.writeInt(if (pk_mvp) 1 else 0)
    }
}
