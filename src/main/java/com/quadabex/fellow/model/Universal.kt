/*
 * Carries an optional tip message, an optional floating message, a link, an expiry time, an id and
 * a scope, and copies them into and out of an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order: tip, float, link, expiry, id,
 * scope. Each nullable nested object or number is preceded by an int flag, 0 for null and 1 for
 * present.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * isExpired multiplies expire by 1000 and compares it with the current millisecond time. For
 * example, expire 1000 counts as expired once the clock passes 1,000,000 ms, and a null expire is
 * never expired.
 */
data class Universal(
    var tip_msg: UniversalTipMsg? = null,
    var float_msg: UniversalFloatMsg? = null,
    var direct_link: String? = null,
    var expire: Long? = null,
    var id: String? = null,

    var scope: String = ""
) : Parcelable {

    // expire is in seconds
    fun isExpired() = expire?.let {
        (System.currentTimeMillis() - it * 1000) > 0
    } ?: false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (tip_msg == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            tip_msg!!.writeToParcel(parcel, flags)
        }

        if (float_msg == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            float_msg!!.writeToParcel(parcel, flags)
        }

        parcel.writeString(direct_link)

        // writeLong cannot carry null, so the nullable expire also needs its own presence flag.
        if (expire == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(expire!!)
        }

        parcel.writeString(id)

        // scope is non-null, so it gets no flag, and the reader's readString()!! relies on that.
        parcel.writeString(scope)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Universal> {
            override fun createFromParcel(parcel: Parcel): Universal {
                return Universal(
                    if (parcel.readInt() == 0) null else UniversalTipMsg.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else UniversalFloatMsg.CREATOR.createFromParcel(
                        parcel
                    ),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Universal?> {
                return arrayOfNulls(size)
            }
        }
    }
}
