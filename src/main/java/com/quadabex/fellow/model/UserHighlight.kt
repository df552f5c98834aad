/*
 * Wraps an optional SearchHighlight for a nickname and parcels it behind a presence flag.
 */
package com.quadabex.fellow.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class UserHighlight(var nickname: SearchHighlight?) : Parcelable {
    /**
     * A leading 0 means no highlight; otherwise SearchHighlight reads its own fields from the same
     * position.
     */
    constructor(source: Parcel) : this(
            source.readInt().let { if (it == 0) null else it.let { SearchHighlight.CREATOR.createFromParcel(source) } }
    )

    override fun describeContents() = 0

    /**
     * A null nickname writes only 0. Otherwise it writes 1 and then the highlight's own fields,
     * the order the constructor expects.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        var intFlag = 0
        if (nickname == null) {
            intFlag = 0
            writeInt(intFlag)
        } else {
            intFlag = 1
            writeInt(intFlag)
            nickname!!.writeToParcel(this, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserHighlight> = object : Parcelable.Creator<UserHighlight> {
            override fun createFromParcel(source: Parcel): UserHighlight = UserHighlight(source)
            override fun newArray(size: Int): Array<UserHighlight?> = arrayOfNulls(size)
        }
    }
}
