/*
 * Describes a mount with a required id, name and icon plus optional extras, and makes it
 * Parcelable. writeToParcel and the Parcel constructor must handle fields in the same order.
 * Nullable strings pass as they are, while type and effect_kw are each preceded by a 0/1 presence
 * int.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class DataUserMount (
    val id: String,
    val name: String,
    val icon: String,
    val effect: String? = null,
    val power: String? = null,
    val join: String? = null,
    val preview: String? = null,
    val type: Int? = null,
    val effect_kw: Map<String, String>? = null,
    val animation: String? = null
) : Parcelable {
    /**
     * For type, the presence int is read first and the value only when it is nonzero. Ints 1,5
     * yield type 5, and a lone 0 yields null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        if (parcel.readInt() != 0) {
            val size = parcel.readInt()
            // A LinkedHashMap keeps pairs in the order they were written, so iteration order
            // survives a round trip. Its size is the count written before the pairs.
            val kw = LinkedHashMap<String, String>(size)
            repeat(size) {
                // Within each pair, the key is read before the value, matching the write order.
                kw[parcel.readString()!!] = parcel.readString()!!
            }
            kw
        } else null,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(effect)
        parcel.writeString(power)
        parcel.writeString(join)
        parcel.writeString(preview)
        type.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it)
            }
        }
        if (effect_kw == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(effect_kw.size)
            effect_kw.forEach { (k, v) ->
                parcel.writeString(k)
                parcel.writeString(v)
            }
        }
        parcel.writeString(animation)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataUserMount> {
        override fun createFromParcel(parcel: Parcel): DataUserMount {
            return DataUserMount(parcel)
        }

        override fun newArray(size: Int): Array<DataUserMount?> {
            return arrayOfNulls(size)
        }
    }
}
