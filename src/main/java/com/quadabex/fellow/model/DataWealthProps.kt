/*
 * Carries three optional lists of DataLiveMount (mount, avatar and entrance) across a Parcel.
 * writeToParcel writes each list in that fixed order as a presence flag, a size and then the
 * elements. createFromParcel reads them back in the same order, so the two methods must change
 * together or every later field is misread.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataWealthProps(
        val mount: List<DataLiveMount>?,

        val avatar: List<DataLiveMount>?,

        val entrance: List<DataLiveMount>?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A null list is written as the single flag 0 with no size, while an empty list is written
        // as 1 then 0, so null and empty come back as different values.
        if (mount == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(mount.size)
            for (element in mount) {
                // Elements are written back to back with no marker between them, so
                // DataLiveMount.createFromParcel must read exactly what its writeToParcel writes.
                element.writeToParcel(out, flags)
            }
        }


        if (avatar == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(avatar.size)
            for (element in avatar) {
                element.writeToParcel(out, flags)
            }
        }

        if (entrance == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(entrance.size)
            for (element in entrance) {
                element.writeToParcel(out, flags)
            }
        }

    }

    companion object CREATOR : Parcelable.Creator<DataWealthProps> {

        override fun createFromParcel(parcel: Parcel): DataWealthProps {
            val mount: List<DataLiveMount>? = if (parcel.readInt() == 0) null else run {
                val length = parcel.readInt()
                // Reads length elements in turn, so a written size of 2 calls
                // DataLiveMount.createFromParcel twice before the avatar flag is read.
                ArrayList<DataLiveMount>(length).apply { for (i in 0 until length) add(DataLiveMount.createFromParcel(parcel)) }
            }
            val avatar: List<DataLiveMount>? = if (parcel.readInt() == 0) null else run {
                val length = parcel.readInt()
                ArrayList<DataLiveMount>(length).apply { for (i in 0 until length) add(DataLiveMount.createFromParcel(parcel)) }
            }
            val entrance: List<DataLiveMount>? = if (parcel.readInt() == 0) null else run {
                val length = parcel.readInt()
                ArrayList<DataLiveMount>(length).apply { for (i in 0 until length) add(DataLiveMount.createFromParcel(parcel)) }
            }

            return DataWealthProps(mount, avatar, entrance)
        }

        override fun newArray(size: Int): Array<DataWealthProps?> {
            return arrayOfNulls(size)
        }
    }
}
