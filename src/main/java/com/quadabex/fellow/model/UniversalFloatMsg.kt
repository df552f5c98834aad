/*
 * Describes a floating message with text, a link, a thumbnail, an optional User and optional
 * styling: background colours, nested border colour lists, a vertical flag and a type. It writes
 * itself to an Android Parcel and reads itself back through CREATOR, field for field in the same
 * order. Nullable objects, nested lists, booleans and ints are each preceded by an int flag, 0 for
 * null and 1 for present, which the reader checks before reading the value.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UniversalFloatMsg(
    val msg: String?,
    val title: String?,
    val link: String?,
    val thumb: String?,
    val user: User?,

    val bg_colors: List<String>? = null,
    val border_colors: List<List<String>>? = null,
    val bg_vertical: Boolean? = null,
    val type: Int? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msg)
        parcel.writeString(title)
        parcel.writeString(link)
        parcel.writeString(thumb)

        // The User's own fields are written inline right after the 1 flag, and User.CREATOR reads
        // them back from that point.
        if (user == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }

        // writeStringList records null itself, so bg_colors needs no separate flag, and
        // createStringArrayList returns null for it.
        parcel.writeStringList(bg_colors)

        // The layout is flag, outer count, then one string list per inner entry, and the reader
        // needs the count to know how many lists follow.
        if (border_colors == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(border_colors.size)
            border_colors.forEach {
                parcel.writeStringList(it)
            }
        }

        if (bg_vertical == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The Boolean is stored as 1 or 0 after its flag, and the reader maps any nonzero
            // value to true.
            parcel.writeInt(if (bg_vertical) 1 else 0)
        }

        if (type == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UniversalFloatMsg> {
            override fun createFromParcel(parcel: Parcel): UniversalFloatMsg {
                return UniversalFloatMsg(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),

                    parcel.createStringArrayList(),
                    if (parcel.readInt() == 0) null else {
                        val size = parcel.readInt()
                        // Each inner list is asserted non-null, matching the non-null element type
                        // the writer took from border_colors.
                        List<ArrayList<String>>(size) {
                            parcel.createStringArrayList()!!
                        }
                    },
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<UniversalFloatMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
