/*
 * Describes a tag with a key, styling flags, a position and extra text, and moves it through
 * Android Parcels. writeToParcel and the private constructor share one field order. Nullable
 * Booleans use a presence int followed by a 0 or 1 value, while index is written directly.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class PostTags(
  var key: String = "",
  var color: String? = null,
  var bold: Boolean? = null,
  var index: Int = -1,
  var ignore_case: Boolean? = null,
  var extra: String?
) : Parcelable {

  private constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString(),
    parcel.readInt().let { if(it != 0) parcel.readInt() != 0 else null },
    parcel.readInt(),
    parcel.readInt().let { if(it != 0) parcel.readInt() != 0 else null },
    parcel.readString()
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(key)
    parcel.writeString(color)
    bold.let {
      if(it == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        parcel.writeInt(if(it) 1 else 0)
      }
    }
    // index has no presence marker, so its default of -1 is written and read back as -1.
    parcel.writeInt(index)
    ignore_case.let {
      if(it == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        parcel.writeInt(if(it) 1 else 0)
      }
    }
    parcel.writeString(extra)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<PostTags> {
    override fun createFromParcel(parcel: Parcel) : PostTags {
      return PostTags(parcel)
    }

    override fun newArray(size: Int): Array<PostTags?> {
      return arrayOfNulls(size)
    }
  }
}
