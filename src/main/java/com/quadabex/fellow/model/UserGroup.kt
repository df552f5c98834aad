/*
 * Parcelable wrapper around a group count and an optional list of DataGroup entries. It is written
 * as count, then a presence flag, then size and items, and read back in that exact order.
 */
package com.quadabex.fellow.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class UserGroup(val count: Int = 0, var list: List<DataGroup>? = null) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            // presence flag, then size and items
            if (source.readInt() == 0) null else List(source.readInt()) { DataGroup.CREATOR.createFromParcel(source) }
    )

    override fun describeContents() = 0

    /**
     * The count is independent of the list, so a count of 5 with a null list writes 5 and then 0.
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
            // Each DataGroup writes itself right after the size. Their layouts must stay in step
            // with DataGroup.CREATOR for the reader's loop to line up.
            writeInt(list!!.size)
            list!!.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGroup> = object : Parcelable.Creator<UserGroup> {
            override fun createFromParcel(source: Parcel): UserGroup = UserGroup(source)
            override fun newArray(size: Int): Array<UserGroup?> = arrayOfNulls(size)
        }
    }
}
