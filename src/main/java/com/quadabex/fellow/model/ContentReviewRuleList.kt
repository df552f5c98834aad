/*
 * Parcels a nested list of ContentReviewRule rows, plus button and title strings. Writing emits a
 * presence flag, then the outer size, then for each row its size followed by each rule's own
 * encoding. createFromParcel reads back that same layout in the same order and hands each rule to
 * ContentReviewRule.CREATOR.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class ContentReviewRuleList(
    val list: List<List<ContentReviewRule>>? = null,
    val button: String? = null,
    val title: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Flag 0 marks a null list, so it comes back as null and not as an empty list. For
        // example, [[a,b],[]] writes 1, 2, 2, a, b, 0.
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (item in list) {
                parcel.writeInt(item.size)
                for (rule in item) {
                    rule.writeToParcel(parcel, flags)
                }
            }
        }
        // The strings follow the list, so the reader must finish both nested loops before reading
        // them.
        parcel.writeString(button)
        parcel.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<ContentReviewRuleList> {
        override fun createFromParcel(parcel: Parcel): ContentReviewRuleList {
            val list = if (parcel.readInt() == 0) {
                null
            } else {
                val listSize = parcel.readInt()
                // The sizes read from the parcel only preallocate capacity; repeat adds exactly
                // that many entries.
                ArrayList<List<ContentReviewRule>>(listSize).apply {
                    repeat(listSize) {
                        val innerListSize = parcel.readInt()
                        add(ArrayList<ContentReviewRule>(innerListSize).apply {
                            repeat(innerListSize) {
                                add(ContentReviewRule.CREATOR.createFromParcel(parcel))
                            }
                        })
                    }
                }
            }

            val button = parcel.readString()
            val title = parcel.readString()
            return ContentReviewRuleList(list, button, title)
        }

        override fun newArray(size: Int): Array<ContentReviewRuleList?> {
            return arrayOfNulls(size)
        }
    }
}
