/*
 * Carries a room's audio, cost and guard settings across Android component or process boundaries
 * as a Parcelable. writeToParcel emits the fields in declaration order, and the Parcel constructor
 * reads them back in that same order, so the two must always change together. CREATOR is how the
 * platform rebuilds an instance, and it delegates to that constructor.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class RoomConfig(
    val record_volume: Int? = null,
    val playback_volume: Int? = null,
    val enable_music: Boolean? = null,
    val enable_effect: Boolean? = null,
    val audio_profile: Int? = null,
    val audio_scenario: Int? = null,
    val push: String? = null,
    val barrage_cost: Int? = null,
    val app_id: String? = null,
    val volume_delay: Long? = null,
    val guard: RoomGuard? = null
) : Parcelable {
    // Each nullable value is preceded by a 0/1 presence flag
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() != 0) RoomGuard.CREATOR.createFromParcel(parcel) else null
    )

    /**
     * Mirrors the Parcel constructor field by field. Adding, removing or reordering a field on one
     * side only shifts every later read onto the wrong values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, record_volume = 5 writes the ints 1 then 5, while null writes a single 0,
        // so the reader consumes either two ints or one.
        if (record_volume == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(record_volume)
        }
        if (playback_volume == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(playback_volume)
        }
        if (enable_music == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Booleans travel as an int, 1 for true and 0 for false. The constructor turns any
            // nonzero value back into true.
            parcel.writeInt(if (enable_music) 1 else 0)
        }
        if (enable_effect == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (enable_effect) 1 else 0)
        }
        if (audio_profile == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(audio_profile)
        }
        if (audio_scenario == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(audio_scenario)
        }
        // push and app_id take no presence flag because writeString and readString carry null
        // themselves.
        parcel.writeString(push)
        if (barrage_cost == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(barrage_cost)
        }
        parcel.writeString(app_id)
        if (volume_delay == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // volume_delay is the only Long here, so its payload must be read back with readLong
            // rather than readInt.
            parcel.writeLong(volume_delay)
        }
        if (guard == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The guard's own fields are written inline into the same parcel, and
            // RoomGuard.CREATOR reads them at the matching point in the constructor.
            guard.writeToParcel(parcel, flags)
        }
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so the platform can find it as the Parcelable creator. newArray returns
     * null-filled arrays that are filled in later.
     */
    companion object CREATOR : Parcelable.Creator<RoomConfig> {
        override fun createFromParcel(parcel: Parcel): RoomConfig {
            return RoomConfig(parcel)
        }

        override fun newArray(size: Int): Array<RoomConfig?> {
            return arrayOfNulls(size)
        }
    }
}
