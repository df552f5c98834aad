/*
 * Holds a link card's nullable text fields and moves them through Android Parcels, or builds them
 * from a loosely typed map. The Parcel constructor reads the eleven strings in the same order that
 * writeToParcel writes them, so adding or reordering a field means changing both together. fromMap
 * is a separate way in that tolerates absent or wrongly typed entries.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class UserLink(val top: String?,
                    val prefix: String?,
                    val img_link: String?,
                    val title: String?,
                    val text: String?,
                    val description: String?,
                    val link: String?,
                    val fallback_link: String?,
                    val tag: String?,
                    val price: String?,
                    val button: String?) : Parcelable
{
    // Each field is identified by its position alone, and null strings come back as null, so no
    // presence flags are needed.
    constructor(parcel: Parcel) : this(parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(top)
        parcel.writeString(prefix)
        parcel.writeString(img_link)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(description)
        parcel.writeString(link)
        parcel.writeString(fallback_link)
        parcel.writeString(tag)
        parcel.writeString(price)
        parcel.writeString(button)
    }

    override fun describeContents(): Int
    {
        return 0
    }

    companion object
    {
        // @JvmField exposes CREATOR as a static field, which is where Android's Parcelable
        // machinery looks it up by name.
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserLink>
        {
            override fun createFromParcel(parcel: Parcel): UserLink
            {
                return UserLink(parcel)
            }

            override fun newArray(size: Int): Array<UserLink?>
            {
                return arrayOfNulls(size)
            }
        }

        // A key that is missing or holds a non-String value becomes null through the safe cast.
        // For example, a price stored as the number 5 gives price = null rather than an exception.
        fun fromMap(map: HashMap<String, Any>): UserLink =
                UserLink(
                        map["top"] as? String,
                        map["prefix"] as? String,
                        map["img_link"] as? String,
                        map["title"] as? String,
                        map["text"] as? String,
                        map["description"] as? String,
                        map["link"] as? String,
                        map["fallback_link"] as? String,
                        map["tag"] as? String,
                        map["price"] as? String,
                        map["button"] as? String
                )
    }
}
