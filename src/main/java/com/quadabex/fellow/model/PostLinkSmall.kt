/*
 * Carries the four nullable strings of a compact link through Android Parcels and converts them to
 * a map. The Parcel constructor reads them in the same order writeToParcel writes them: icon,
 * title, desc, link.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class PostLinkSmall(
  val icon: String?,
  val title: String?,
  val desc: String?,
  val link: String?
) : Parcelable {

  private constructor(parcel: Parcel) : this(
    parcel.readString(),
    parcel.readString(),
    parcel.readString(),
    parcel.readString()
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(icon)
    parcel.writeString(title)
    parcel.writeString(desc)
    parcel.writeString(link)
  }

  /**
   * The keys match the property names, and null properties stay in the map as null values.
   */
  fun toDict(): Map<String, Any?> = mapOf("icon" to icon, "title" to title, "desc" to desc, "link" to link)

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<PostLinkSmall> {
    override fun createFromParcel(parcel: Parcel): PostLinkSmall {
      return PostLinkSmall(parcel)
    }

    override fun newArray(size: Int): Array<PostLinkSmall?> {
      return arrayOfNulls(size)
    }
  }

}
