/*
 * Parcelable holder for a user's circle count and an optional list of Circle items. The count and
 * the list are written separately, and the constructor reads them back in the same order.
 */
package com.quadabex.fellow.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Describe 用户参与过的所有圈子
 */
@SuppressLint("ParcelCreator")
data class UserCircle(val count: Int = 0, var list: List<Circle>? = null) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            // presence flag, then size and items
            if (source.readInt() == 0) null else List(source.readInt()) { Circle.CREATOR.createFromParcel(source) }
    )

    override fun describeContents() = 0

    /**
     * Count goes first, as an int of its own that is never checked against the list size.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(count)
        var intFlag = 0
        if (list == null) {
            intFlag = 0
            writeInt(intFlag)
        } else {
            intFlag = 1
            writeInt(intFlag)
            // The size tells the reading List(size) how many Circle entries to pull. Two circles
            // write count, 1, 2 and then each circle. An empty list writes 1 and 0 and reads back
            // as an empty list, not null.
            writeInt(list!!.size)
            list!!.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserCircle> = object : Parcelable.Creator<UserCircle> {
            override fun createFromParcel(source: Parcel): UserCircle = UserCircle(source)
            override fun newArray(size: Int): Array<UserCircle?> = arrayOfNulls(size)
        }
    }
}
