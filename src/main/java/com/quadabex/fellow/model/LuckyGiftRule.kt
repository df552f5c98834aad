/*
 * Wraps a blind-box rule text so it can pass through a Parcel as a single string.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

// 盲盒抽奖规则
data class LuckyGiftRule(val content: String) : Parcelable {
    /**
     * Reading throws if the parcel holds a null string at this position, since content is
     * non-null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(content)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LuckyGiftRule> = object : Parcelable.Creator<LuckyGiftRule> {
            override fun createFromParcel(source: Parcel): LuckyGiftRule = LuckyGiftRule(source)
            override fun newArray(size: Int): Array<LuckyGiftRule?> = arrayOfNulls(size)
        }
    }
}
