/*
 * Holds the timings, scores and optional outcome of an egg-grab round in a room PK, and moves them
 * through an Android Parcel. writeToParcel writes the fields in constructor order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must always change
 * together. The nested Result is written straight into the same parcel after an int marker, and
 * Result.CREATOR reads it back.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomPKStarEggTask(

        /** countdown : 385
         * duration : 60 -- 抢夺彩蛋的时间
         * pre_seconds : 5 -- 准备阶段时间
         * info : 抢夺彩蛋获取道具
         * result_countdown : 325
         * max : 10000   -彩蛋总数（枚）
         * my_score : 我的分数
         * other_score : 对方分数
         */

        val countdown: Long = 385,
        val duration: Long = 60,
        val pre_seconds: Long = 5,
        val info: String = "抢夺彩蛋获取道具",
        val result_countdown: Long = 325,
        val max: Int = 10000,
        val my_score: Int =0,
        val other_score: Int = 0,
        val result: Result? = null
) : Parcelable {

        /**
         * Writes three longs, the info string, a long, then three ints. If a field is added or
         * moved here without the same change in createFromParcel, every later value is read as the
         * wrong type.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(countdown)
                parcel.writeLong(duration)
                parcel.writeLong(pre_seconds)
                parcel.writeString(info)
                parcel.writeLong(result_countdown)
                parcel.writeInt(max)
                parcel.writeInt(my_score)
                parcel.writeInt(other_score)
                // The int 0 means there is no result and 1 means Result fields follow. The reader
                // checks this marker before it reads any Result data.
                if (result == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        // Result writes its fields inline, with no class name in front. Because of
                        // that, only Result.CREATOR can decode them.
                        result.writeToParcel(parcel, flags)
                }
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<RoomPKStarEggTask> {
                /**
                 * The arguments are positional and follow the write order. info uses !! because
                 * the writer always stores a non-null String there, so a parcel written in another
                 * layout fails here with a NullPointerException.
                 */
                override fun createFromParcel(parcel: Parcel): RoomPKStarEggTask {
                        return RoomPKStarEggTask(
                                parcel.readLong(),
                                parcel.readLong(),
                                parcel.readLong(),
                                parcel.readString()!!,
                                parcel.readLong(),
                                parcel.readInt(),
                                parcel.readInt(),
                                parcel.readInt(),
                                parcel.readInt().let { if (it == 0) null else Result.CREATOR.createFromParcel(parcel) })
                }

                override fun newArray(size: Int): Array<RoomPKStarEggTask?> {
                        return arrayOfNulls(size)
                }
        }

        /**
         * Only countdown and is_my are required. The three strings may be null, and Parcel writes
         * and reads null strings as they are.
         */
        data class Result(val countdown: Long,val is_my: Boolean, val nickname: String?=null, val props: String?=null, val icon: String?=null) : Parcelable {

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                        parcel.writeLong(countdown)
                        // is_my is sent as 1 or 0, and the reader treats any nonzero int as true.
                        parcel.writeInt(if (is_my) 1 else 0)
                        parcel.writeString(nickname)
                        parcel.writeString(props)
                        parcel.writeString(icon)
                }

                override fun describeContents(): Int {
                        return 0
                }

                companion object CREATOR : Parcelable.Creator<Result> {
                        override fun createFromParcel(parcel: Parcel): Result {
                                return Result(
                                        parcel.readLong(),
                                        parcel.readInt() != 0,
                                        parcel.readString(),
                                        parcel.readString(),
                                        parcel.readString())
                        }

                        override fun newArray(size: Int): Array<Result?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
