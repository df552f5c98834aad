/*
 * Represents a PK invitation that expires: it records a creation time in seconds, and isValid
 * compares the elapsed seconds with countdown and checks the rejection flag. The timestamp and the
 * flag are parceled first, so a copy passed between components keeps the original start time
 * instead of restarting the countdown. The other nullable fields use a 0/1 presence flag before
 * their value.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class MessagePKInvite(
    var _ts: Long = System.currentTimeMillis() /1000,
    var _rejected: Boolean = false, // 是否拒绝邀请
    val title: String? = null,
    val message: String? = null,
    val id: Int? = null,
    val user: User? = null,
    val visit_count: Int? = 0,
    val favorite: Int? = 0,
    val countdown: Int = 15,
) : Parcelable  {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessagePKInvite> {
            override fun createFromParcel(parcel: Parcel): MessagePKInvite {
                // The read order must mirror writeToParcel: _ts, then _rejected as 1 or 0, then
                // the two strings, then the flagged id, user, visit_count and favorite, with
                // countdown last.
                return MessagePKInvite(
                    parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readInt(),
                )
            }

            override fun newArray(size: Int): Array<MessagePKInvite?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Whole seconds since _ts, with both times taken from currentTimeMillis divided by 1000.
     */
    fun duration() : Long {
        return (System.currentTimeMillis() / 1000) - _ts
    }

    /**
     * With _ts = 1000 and countdown 15, the invite stays valid at 1015 (duration 15) and becomes
     * invalid at 1016, or as soon as _rejected is set.
     */
    fun isValid() : Boolean {
        return duration() <= countdown && !_rejected
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(_ts)
        parcel.writeInt(if (_rejected) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(message)
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
        if (visit_count == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(visit_count)
        }
        if (favorite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(favorite)
        }
        parcel.writeInt(countdown)
    }

    override fun describeContents(): Int {
        return 0
    }
}
