/*
 * Holds a match message that Android can pass between components as a Parcelable, with
 * writeToParcel and the private Parcel constructor handling the same fields in the same order. _ts
 * defaults to the creation time in epoch seconds, and duration reports the seconds elapsed since
 * then.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class MessagePKMatch(
    var _ts: Long = System.currentTimeMillis() / 1000,
    var id: String = "",
    var countdown: Int = 60,
    var title: String? = null,
    var avatars: List<String>? = null,
    var matched: User? = null,
    var match_title: String? = null
) : Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
        parcel.readString()
    ) {
    }

    /**
     * Example: with _ts 1000 and a current time of 1060 seconds, this returns 60.
     */
    fun duration(): Long {
        return System.currentTimeMillis() / 1000 - _ts
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(_ts)
        parcel.writeString(id)
        parcel.writeInt(countdown)
        parcel.writeString(title)
        parcel.writeStringList(avatars)
        // A 1 flag comes before matched's own fields, and a 0 stands alone when it is null, which
        // the constructor's readInt check relies on.
        matched?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)

        parcel.writeString(match_title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MessagePKMatch> {
        override fun createFromParcel(parcel: Parcel): MessagePKMatch {
            return MessagePKMatch(parcel)
        }

        override fun newArray(size: Int): Array<MessagePKMatch?> {
            return arrayOfNulls(size)
        }
    }
}
