/*
 * Holds the state of a star-themed PK match between two rooms and makes it Parcelable so it can
 * cross Android component boundaries. writeToParcel and createFromParcel must agree field by
 * field: both walk the constructor properties in declaration order. Each nullable value is
 * preceded by an int flag, 0 for null and 1 for present. Nested types are written inline by
 * calling their own writeToParcel and read back through their own CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomPKStar(
    var id: String = "",
    var target_room_id: String = "", // 目标房间
    val user: User? = null, // 主播
    val refresh_tick: Long = 10L, // 赠送礼物&操作牧场后实时刷新时间间隔(刷新进度彩蛋解锁等)
    val duration: Long = 480L, // 总时长,到0游戏结束
    val countdown: Long = 480L, // 当前倒计时
    val my_score: Int = 0, // 主播战果
    val other_score: Int = 0, //  敌方战果
    val gift_task : RoomPKStarGiftTask? = null, // 礼物数量 任务
    val egg_task: RoomPKStarEggTask? = null, // 金蛋 任务
    val kill_task: RoomPKStarKillTask? = null, // 狼击毙 任务
    val win_status: Int? = 0, // nil 游戏中，0 平局，1 胜利，2 失败
    val win_mvp: RoomPKStarMVP? = null, // 游戏结束时展示的助力贡献榜
    val my_props: List<RoomPKProps>? = null, // 我的buff
    val other_props: List<RoomPKProps>? = null, // 敌方buff
    val my_wins: Int? = 0, // 我的胜利数
    val other_wins: Int? = 0 // 敌方胜利数
) : Parcelable {

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that the Android
     * framework looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<RoomPKStar> {
        override fun createFromParcel(parcel: Parcel): RoomPKStar {
            // Arguments are read in exactly the order writeToParcel wrote them, so reordering
            // either side misaligns every later field. The two strings come from non-null
            // properties, so they are read back with a non-null assertion.
            return RoomPKStar(
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else RoomPKStarGiftTask.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RoomPKStarEggTask.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RoomPKStarKillTask.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else RoomPKStarMVP.CREATOR.createFromParcel(parcel),
                // lists are written as a size followed by the bare elements
                if (parcel.readInt() == 0) null else {
                    // For example, two buffs are stored as 1, 2 and then both elements. An empty
                    // list is stored as 1, 0 and comes back as an empty ArrayList, not as null.
                    val size = parcel.readInt()
                    ArrayList<RoomPKProps>(size).apply { repeat(size) { add(RoomPKProps.CREATOR.createFromParcel(parcel)) } }
                },
                if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    ArrayList<RoomPKProps>(size).apply { repeat(size) { add(RoomPKProps.CREATOR.createFromParcel(parcel)) } }
                },
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt())
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<RoomPKStar?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(target_room_id)
        // The flag int lets the reader decide whether to call User.CREATOR at all. No class name
        // is written, so the reader must already know the type.
        if (this.user == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            user.writeToParcel(dest, flags)
        }
        dest.writeLong(refresh_tick)
        dest.writeLong(duration)
        dest.writeLong(countdown)
        dest.writeInt(my_score)
        dest.writeInt(other_score)
        if (this.gift_task == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            gift_task.writeToParcel(dest, flags)
        }
        if (this.egg_task == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            egg_task.writeToParcel(dest, flags)
        }
        if (this.kill_task == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            kill_task.writeToParcel(dest, flags)
        }
        // The flag keeps null (game in progress) distinct from 0 (draw). Null writes only 0, while
        // a draw writes 1 and then 0.
        if (this.win_status == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(win_status)
        }

        if (this.win_mvp == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            win_mvp.writeToParcel(dest, flags)
        }

        // The element count must be written before the elements so the reader knows how many to
        // read.
        if (this.my_props == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(my_props.size)
            my_props.forEach { it.writeToParcel(dest, flags) }
        }

        if (this.other_props == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(other_props.size)
            other_props.forEach { it.writeToParcel(dest, flags) }
        }

        // The win counts use the same flag-then-value layout as win_status.
        if (this.my_wins == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(my_wins)
        }

        if (this.other_wins == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(other_wins)
        }
    }
}
