/*
 * Holds a timed gift task for a room PK, with its progress text, result text and an optional list
 * of per-user counts, and flattens it into an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel share one fixed field order. Int markers in front of the list and each
 * item's count keep null apart from an empty list or a zero count. The outer reader decodes list
 * items with Result.CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * In the defaults, result_countdown equals countdown minus duration: 465 − 60 = 405.
 */
data class RoomPKStarGiftTask(

        /**
         * countdown : 465
         * duration : 60    任务时间(有结果)
         * pre_seconds : 5    准备阶段时间(无结果)
         * info : 完成任务积分+8%
         * result_countdown : 405
         */
        val countdown: Long = 465,
        val duration: Long = 60,
        val pre_seconds: Long = 5,
        val info: String = "完成任务积分+8%",
        val progress: String? = null,
        val icon: String? = null,
        val result_countdown: Long = 405,
        val result: String? = null,
        val list: List<Result>? = null
) : Parcelable {

        /**
         * The order is countdown, duration, pre_seconds, info, progress, icon, result_countdown,
         * result, then the list block. The reader consumes the values in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(countdown)
                parcel.writeLong(duration)
                parcel.writeLong(pre_seconds)
                parcel.writeString(info)
                parcel.writeString(progress)
                parcel.writeString(icon)
                parcel.writeLong(result_countdown)
                parcel.writeString(result)
                // A null list writes only 0. An empty list writes 1 and then size 0, so it comes
                // back as an empty list and not as null.
                if (list == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        // Result entries have no end marker, so the reader relies on this size to
                        // know how many entries to read.
                        parcel.writeInt(list.size)
                        for (r in list) {
                                r.writeToParcel(parcel, flags)
                        }
                }
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<RoomPKStarGiftTask> {
                override fun createFromParcel(parcel: Parcel): RoomPKStarGiftTask {
                        return RoomPKStarGiftTask(
                                parcel.readLong(),
                                parcel.readLong(),
                                parcel.readLong(),
                                parcel.readString()!!,
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readLong(),
                                parcel.readString(),
                                // presence flag, then size, then the items
                                if (parcel.readInt() == 0) {
                                        null
                                } else {
                                        // This reads the size that writeToParcel put just after
                                        // the marker 1, and the loop decodes that many entries.
                                        val size = parcel.readInt()
                                        val items = ArrayList<Result>(size)
                                        for (i in 0 until size) {
                                                items.add(Result.CREATOR.createFromParcel(parcel))
                                        }
                                        items
                                })
                }

                override fun newArray(size: Int): Array<RoomPKStarGiftTask?> {
                        return arrayOfNulls(size)
                }
        }

        /**
         * Each entry is a nickname and a count. count defaults to 1 but may be null, so it carries
         * its own marker.
         */
        data class Result(val nickname: String? = null, val count: Int? = 1
        ) : Parcelable {

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                        parcel.writeString(nickname)
                        // The int 0 means there is no count, and 1 means an int follows. A count
                        // of 0 writes 1 then 0, so it is not mistaken for null.
                        if (count == null) {
                                parcel.writeInt(0)
                        } else {
                                parcel.writeInt(1)
                                parcel.writeInt(count)
                        }
                }

                override fun describeContents(): Int {
                        return 0
                }

                companion object CREATOR : Parcelable.Creator<Result> {
                        /**
                         * The marker is read before the count. For example, ints 1, 3 give a count
                         * of 3, while a lone 0 gives null and reads nothing more.
                         */
                        override fun createFromParcel(parcel: Parcel): Result {
                                return Result(
                                        parcel.readString(),
                                        if (parcel.readInt() == 0) null else parcel.readInt())
                        }

                        override fun newArray(size: Int): Array<Result?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
