/*
 * Holds the timing and score settings for a PK star kill round and flattens them into a Parcel.
 * The parcel constructor reads the seven fields in exactly the order writeToParcel writes them,
 * four longs, one int, then two longs, so the two must change together; CREATOR rebuilds instances
 * through that constructor.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * @property countdown 倒计时
 * @property pre_seconds 预发秒数
 */
@Suppress("PropertyName")
data class RoomPKStarKillTask(
    val countdown: Long = 245L,
    val pre_seconds: Long = 5L,
    // 领先击杀的分数
    val leading_score: Long = 0,
    val leading_min: Long = 0,
    // 状态
    val leading_status: Int = 0,
    // 领先击杀的倒计时
    val leading_countdown: Long = 0,
    // 领先击杀的游戏时间
    val leading_duration: Long = 30,
): Parcelable {
    /**
     * Values are read by position with no tags, so adding, removing or reordering a field without
     * matching writeToParcel shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(countdown)
        parcel.writeLong(pre_seconds)
        parcel.writeLong(leading_score)
        parcel.writeLong(leading_min)
        parcel.writeInt(leading_status)
        parcel.writeLong(leading_countdown)
        parcel.writeLong(leading_duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomPKStarKillTask> {
        override fun createFromParcel(parcel: Parcel): RoomPKStarKillTask {
            return RoomPKStarKillTask(parcel)
        }

        override fun newArray(size: Int): Array<RoomPKStarKillTask?> {
            return arrayOfNulls(size)
        }
    }

}
