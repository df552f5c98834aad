/*
 * Holds the fields of a link preview and carries them across Android Parcels. writeToParcel writes
 * the nine fields in declaration order, and the private Parcel constructor, reached through
 * CREATOR.createFromParcel, reads them back in that same order, so both lists must change
 * together. Nullable numbers and the flag are stored as a presence int followed by the value.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class PostLink(
  var thumb: String? = null,
  var tag: String? = null,
  var tag_width: Int? = null,
  var tag_height: Int? = null,
  var prefix: String? = null,
  var title: String? = null,
  var desc: String? = null,
  var link: String? = null,
  var hide_in_circle: Boolean? = null,
) : Parcelable {

  private constructor(parcel: Parcel) : this(
    parcel.readString(),
    parcel.readString(),
    parcel.readInt().let { if(it != 0) parcel.readInt() else null },
    parcel.readInt().let { if(it != 0) parcel.readInt() else null },
    parcel.readString(),
    parcel.readString(),
    parcel.readString(),
    parcel.readString(),
    parcel.readInt().let { if(it != 0) parcel.readInt() != 0 else null }
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(thumb)
    parcel.writeString(tag)
    tag_width.let {
      if(it == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        parcel.writeInt(it)
      }
    }
    tag_height.let {
      if(it == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        parcel.writeInt(it)
      }
    }
    parcel.writeString(prefix)
    parcel.writeString(title)
    parcel.writeString(desc)
    parcel.writeString(link)
    // A present flag takes two ints: 1 then 1 for true, or 1 then 0 for false. A null flag writes
    // only 0.
    hide_in_circle.let {
      if(it == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        parcel.writeInt(if(it) 1 else 0)
      }
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<PostLink> {
    override fun createFromParcel(parcel: Parcel): PostLink {
      return PostLink(parcel)
    }

    override fun newArray(size: Int): Array<PostLink?> {
      return arrayOfNulls(size)
    }
  }

}
