/*
 * Describes a sprite animation for a message: its image url, frame width and height, frame count,
 * column and row counts, duration, optional order, looping, background color and position, plus a
 * mutable has_played flag. It is parceled field by field, and the Parcel constructor must read the
 * fields back in exactly the order writeToParcel writes them.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class MessageSprite(
    val url: String = "",
    val width: Int = 26,
    val height: Int = 26,
    val frames: Int = 4,
    val column: Int = 4,
    val row: Int = 4,
    val duration: Long = 100,
    val sequence: List<Int>? = null,    //动画播放顺序
    val loop: Boolean? = null,          //是否循环播放
    val bg_color: String? = null,
    val position: Int? = null,
    var has_played: Boolean = false
) : Parcelable {
    /**
     * Each nullable field is read after a 0/1 presence int. createIntArray reads a length and then
     * that many ints, which matches the layout writeToParcel builds by hand, so sequence [2,0,1]
     * is sent as 1,3,2,0,1.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.createIntArray()!!.asList(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(frames)
        parcel.writeInt(column)
        parcel.writeInt(row)
        parcel.writeLong(duration)
        if (null == sequence) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sequence.size)
            for (item in sequence)
                parcel.writeInt(item)
        }
        if (null == loop) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // When present, loop takes two ints (false writes 1,0), so null and false stay
            // distinct.
            parcel.writeInt(if (loop) 1 else 0)
        }

        parcel.writeString(bg_color)
        if (null == position) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(position)
        }
        parcel.writeInt(if (has_played) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MessageSprite> {
        override fun createFromParcel(parcel: Parcel): MessageSprite {
            return MessageSprite(parcel)
        }

        override fun newArray(size: Int): Array<MessageSprite?> {
            return arrayOfNulls(size)
        }
    }
}
