/*
 * Makes a group's per-user settings Parcelable: an optional nickname and three optional flags.
 * Each nullable Boolean is stored as a presence int and then, only when present, as 1 or 0.
 * createFromParcel reads them back in the same order.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataGroupSetting(
    var nickname: String? = null,
    var profile_visible: Boolean? = null,
    var stick: Boolean? = null,
    var mute: Boolean? = null
) : Parcelable {
    
    override fun describeContents(): Int {
        return 0
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(nickname)
            // Example: stick = false writes 1 then 0, while mute = null writes just 0, so a null
            // flag takes one int.
            if (null == profile_visible) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (profile_visible!!) 1 else 0)
            }
            if (null == stick) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (stick!!) 1 else 0)
            }
            if (null == mute) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (mute!!) 1 else 0)
            }
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataGroupSetting> = object : Parcelable.Creator<DataGroupSetting> {
            // Each flag reads its value int only after a nonzero presence int, which keeps the
            // read position aligned with the writer.
            override fun createFromParcel(parcel: Parcel) = DataGroupSetting(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                    if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                    if (parcel.readInt() == 0) null else (parcel.readInt() != 0)
            )
            override fun newArray(size: Int) = arrayOfNulls<DataGroupSetting?>(size)
        }
    }

}
