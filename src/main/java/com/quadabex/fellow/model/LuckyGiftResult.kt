/*
 * Moves a blind-box draw result through a Parcel: a required total diamond count, then an optional
 * list, diamond value and count. The Parcel constructor must read in the exact order writeToParcel
 * writes, and each nullable field is preceded by an int flag, 0 for null and 1 for present.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

// 盲盒抽奖
data class LuckyGiftResult(
    val total_diamond: Int = 0,
    val list: List<Gift>? = null, // 开盲盒 ==> 开出的列表
    val diamond: Int? = null, // 砸金蛋 ==> 当前获得的钻石
    val count: Int? = null
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt().takeIf { it != 0 }?.run {
            // 元素个数后依次跟着每个礼物
            val size = source.readInt()
            ArrayList<Gift>(size).apply {
                repeat(size) { add(Gift.CREATOR.createFromParcel(source)) }
            }
        },
        source.readInt().takeIf { it != 0 }?.run { source.readInt() },
        source.readInt().takeIf { it != 0 }?.run { source.readInt() }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(total_diamond)
        if (list == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // Example: two gifts write 1, 2, then both gifts; an empty list writes 1, 0 and reads
            // back empty, not null.
            writeInt(list.size)
            list.forEach { it.writeToParcel(this, flags) }
        }
        if (diamond == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(diamond)
        }
        if (count == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(count)
        }
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LuckyGiftResult> = object : Parcelable.Creator<LuckyGiftResult> {
            override fun createFromParcel(source: Parcel): LuckyGiftResult = LuckyGiftResult(source)
            override fun newArray(size: Int): Array<LuckyGiftResult?> = arrayOfNulls(size)
        }
    }
}
