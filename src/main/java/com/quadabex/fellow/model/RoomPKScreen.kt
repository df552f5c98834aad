/*
 * Holds the state of a room-versus-room PK screen (win counts, scores, a set of Long counters and
 * durations, rank lists and an optional sprite) and carries it across Android components as a
 * Parcelable. writeToParcel writes every field in declaration order, and the Parcel constructor
 * reads them back in that same order, so the two must change together. Each nullable field is
 * preceded by an int flag: 0 means null, and 1 means the value follows. CREATOR is the hook
 * Android calls to rebuild instances and arrays.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * These defaults apply only to direct construction, because the Parcel constructor passes every
 * argument explicitly.
 */
data class RoomPKScreen(var id: String = "", 
                        val my_wins: Int? = 0,
                        val other_wins:Int? = 0,
                        var target_room_id:String ="",
                        var relay_room_id:String? =null,
                        var target_mute: Boolean = false,
                        val user : User? = null,
                        val my_score : Int = 0,
                        val other_score: Int = 0,
                        val refresh_tick: Long = 10,
                        val duration: Long = 365,
                        val countdown: Long = 365,
                        val pre_seconds: Long = 5,
                        val zero_countdown: Long = 300,
                        val pk_countdown: Long = 360,
                        val pk_duration: Long =  180,
                        val finish_countdown: Long = 180,
                        val finish_duration: Long = 180,
                        val hit_countdown: Long = 0,
                        val hit_duration: Long = 10,
                        val first_blood: Boolean? = null,
                        val first_blood_countdown:Int = 0,
                        val early_end_times: Int = 5,
                        val my_ranks:List<Rank>? = null,
                        val other_ranks: List<Rank>? = null,
                        val win_status: Int? = null,
                        val vs_sprite: MessageSprite? = MessageSprite(
                            "https://image.sample-app.example/sprites/fire.png",
                            0,
                            0,
                            29,
                            6,
                            5,
                            50,
                            null,
                            true
                        )) : Parcelable {
    // Each nullable argument first reads its flag and reads the value only when the flag is
    // nonzero. For example, my_wins = 7 was written as 1 then 7 and reads back as 7, while null
    // was written as a single 0 and consumes nothing further. The `!!` on id and target_room_id
    // holds because the writer only ever writes those non-null properties.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt().let { if (it == 0) null else User.createFromParcel(parcel) },
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else MutableList(parcel.readInt()) { Rank.createFromParcel(parcel) } },
        parcel.readInt().let { if (it == 0) null else MutableList(parcel.readInt()) { Rank.createFromParcel(parcel) } },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else MessageSprite.createFromParcel(parcel) }
    ) {
    }

    // Write order and encoding must mirror the Parcel constructor exactly, or every later field is
    // read misaligned.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Presence flag first, then the value, so the reader can tell null apart from 0.
        if (my_wins == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(my_wins)
        }
        if (other_wins == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(other_wins)
        }
        parcel.writeString(target_room_id)
        parcel.writeString(relay_room_id)
        // Booleans travel as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (target_mute) 1 else 0)
        // The User is written inline with no class name, so the reader must call
        // User.createFromParcel directly at this position.
        if (user== null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
        parcel.writeInt(my_score)
        parcel.writeInt(other_score)
        parcel.writeLong(refresh_tick)
        parcel.writeLong(duration)
        parcel.writeLong(countdown)
        parcel.writeLong(pre_seconds)
        parcel.writeLong(zero_countdown)
        parcel.writeLong(pk_countdown)
        parcel.writeLong(pk_duration)
        parcel.writeLong(finish_countdown)
        parcel.writeLong(finish_duration)
        parcel.writeLong(hit_countdown)
        parcel.writeLong(hit_duration)
        // A tri-state value: null writes a single 0, while false writes 1 then 0, and true writes
        // 1 then 1.
        if(first_blood  == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if(first_blood) 1 else 0)
        }
        parcel.writeInt(first_blood_countdown)
        parcel.writeInt(early_end_times)
        // The flag, then the size, then each Rank in turn. Two ranks give 1, 2, rank, rank. An
        // empty list gives 1, 0, which keeps it distinct from null, which gives a single 0.
        if(my_ranks == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(my_ranks.size) // Write the size of the list first
            my_ranks.forEach { it.writeToParcel(parcel, flags) } // Write each item
        }
        if(other_ranks == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(other_ranks.size) // Write the size of the list first
            other_ranks.forEach { it.writeToParcel(parcel, flags) } // Write each item
        }
        if (win_status == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(win_status)
        }
        // Written last to match the constructor's final argument.
        if (vs_sprite == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            vs_sprite.writeToParcel(parcel, flags)
        }
    }

    // 0 reports no special contents such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android finds the creator through a static field named CREATOR, which this named companion
    // object provides.
    companion object CREATOR : Parcelable.Creator<RoomPKScreen> {
        override fun createFromParcel(parcel: Parcel): RoomPKScreen {
            return RoomPKScreen(parcel)
        }

        /**
         * Returns an all-null array that the caller fills.
         */
        override fun newArray(size: Int): Array<RoomPKScreen?> {
            return arrayOfNulls(size)
        }
    }
}
