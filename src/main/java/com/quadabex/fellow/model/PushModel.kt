/*
 * Holds a push message's text, link, type, quite and mute flags and three optional payloads, and
 * passes it through an Android Parcel. writeToParcel and the Parcel constructor must visit fields
 * in the same order, since a Parcel carries no field names; CREATOR calls that constructor when
 * rebuilding.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class PushModel(
        var title: String?,
        var content: String?,
        var link: String?,
        val push_type: String?,
        var quite: Boolean = false,
        var mute: Boolean = false,
        var live_gift: DataPushGift? = null,
        var shout_card: DataPushShoutCard? = null,
        var universal: Universal? = null): Parcelable {
    /**
     * Reads in write order: four strings, two 0/1 ints for quite and mute, then, for each payload,
     * a presence int where 0 means null and any other value means the payload's fields follow.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else DataPushGift.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else DataPushShoutCard.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Universal.CREATOR.createFromParcel(parcel)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(link)
        parcel.writeString(push_type)
        parcel.writeInt(if (quite) 1 else 0)
        parcel.writeInt(if (mute) 1 else 0)
        // Each optional payload is written as a marker int, either 1 followed by its fields or 0
        // alone. For example, an absent gift and a present shout card give 0, 1, then the
        // shout-card fields, so the reader's checks stay aligned.
        var result: Int
        //live_gift
        live_gift?.let {
            result = 1
            parcel.writeInt(result)
            it.writeToParcel(parcel, flags)
        } ?: kotlin.run {
            result = 0
            parcel.writeInt(result)
        }

        //shout_card
        shout_card?.let {
            result = 1
            parcel.writeInt(result)
            it.writeToParcel(parcel, flags)
        } ?: kotlin.run {
            result = 0
            parcel.writeInt(result)
        }

        //universal
        universal?.let {
            result = 1
            parcel.writeInt(result)
            it.writeToParcel(parcel, flags)
        } ?: kotlin.run {
            result = 0
            parcel.writeInt(result)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PushModel> {
        override fun createFromParcel(parcel: Parcel): PushModel {
            return PushModel(parcel)
        }

        override fun newArray(size: Int): Array<PushModel?> {
            return arrayOfNulls(size)
        }
    }
}
