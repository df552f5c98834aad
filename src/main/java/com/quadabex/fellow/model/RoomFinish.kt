/*
 * Holds a summary of a finished room, including nested user, rank and share objects, and moves it
 * through a Parcel. writeToParcel and the Parcel constructor walk the fields in the same order,
 * and each nested object writes and reads itself in place. CREATOR rebuilds instances through that
 * constructor, so any change to the field order must be made on both sides.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The numeric fields default to 0 and fm defaults to an empty string. A 0 flag in the parcel still
 * rebuilds them as null, so a null that is written out comes back null rather than as the default.
 */
data class RoomFinish(
    var user: User? = null,
    var duration: Long? = 0,
    var income: Int? = 0,
    var visit_count: Int? = 0,
    var new_fans: Int? = 0,
    var message_count: Int? = 0,
    var ranks: List<Rank>? = null,
    var fm: String? = "",
    var share: ShareObject? = null
) : Parcelable {
    // Each nullable value is preceded by a 0/1 presence flag
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else {
            // The list is laid out as its size followed by that many Rank records. A size of 0
            // gives an empty list, which is distinct from the null that a 0 flag yields.
            val size = parcel.readInt()
            val list = ArrayList<Rank>(size)
            repeat(size) {
                list.add(Rank.CREATOR.createFromParcel(parcel))
            }
            list
        },
        parcel.readString(),
        if (parcel.readInt() != 0) ShareObject.CREATOR.createFromParcel(parcel) else null
    )

    /**
     * Each var is first copied into a local val, because Kotlin cannot smart-cast a mutable
     * property to non-null after a null check. The copy also keeps the flag and the payload taken
     * from one read of the property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val user = this.user
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // User writes its own fields inline, and User.CREATOR reads them back at the same
            // position.
            user.writeToParcel(parcel, flags)
        }
        val duration = this.duration
        if (duration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(duration)
        }
        val income = this.income
        if (income == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(income)
        }
        val visit_count = this.visit_count
        if (visit_count == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(visit_count)
        }
        val new_fans = this.new_fans
        if (new_fans == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(new_fans)
        }
        val message_count = this.message_count
        if (message_count == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(message_count)
        }
        val ranks = this.ranks
        if (ranks == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For example, two ranks write 1, then 2, then each rank's fields, and the
            // constructor's repeat loop reads exactly two records back.
            parcel.writeInt(ranks.size)
            for (rank in ranks) {
                rank.writeToParcel(parcel, flags)
            }
        }
        // fm is written with writeString alone, which encodes null itself. It takes no presence
        // flag and can read back as null despite its empty-string default.
        parcel.writeString(fm)
        val share = this.share
        if (share == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // share is the last field written, so it is also the last one read in the constructor.
            share.writeToParcel(parcel, flags)
        }
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR lets the platform rebuild a RoomFinish from a parcel or make a null-filled array of
     * them.
     */
    companion object CREATOR : Parcelable.Creator<RoomFinish> {
        override fun createFromParcel(parcel: Parcel): RoomFinish {
            return RoomFinish(parcel)
        }

        override fun newArray(size: Int): Array<RoomFinish?> {
            return arrayOfNulls(size)
        }
    }
}
