/*
 * Holds one post's text, author, place, counters and optional link, circle and small-link data,
 * and moves it through an Android Parcel. writeToParcel and CREATOR.createFromParcel have to
 * handle the same fields in the same order, because a Parcel is read back strictly in sequence.
 * Each nullable object, list or Boolean is preceded by an int flag, 0 for null and 1 for present,
 * and lists also carry their size before their elements. highlights lives outside the constructor,
 * so it is neither parceled nor part of the data-class equality.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Post(
    var id: String,
    var content: String?,
    var html_content: String?,
    var attachment: List<Attachment>?,
    var user: User? = null,
    var location: CheckInLocation? = null,
    var comment_count: Int = 0,
    var like_count: Int = 0,
    var is_like: Boolean = false,
    var created_at: Double = 0.0,
    var link: PostLink? = null,
    var circle: Circle? = null,
    var top: Boolean? = null,
    var links: List<PostLinkSmall>? = null
) : Parcelable {
    /**
     * Assigned after construction; a Post rebuilt from a Parcel always has this null, and equals,
     * hashCode and copy ignore it.
     */
    var highlights: PostHighlights? = null

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the Parcelable
     * contract looks up.
     */
    companion object CREATOR : Parcelable.Creator<Post> {
        override fun createFromParcel(parcel: Parcel): Post = Post(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            when (parcel.readInt()) {
                0 -> null
                else -> (0 until parcel.readInt()).map {
                    Attachment.CREATOR.createFromParcel(parcel)
                }
            },
            when (parcel.readInt()) {
                0 -> null
                else -> User.CREATOR.createFromParcel(parcel)
            },
            when (parcel.readInt()) {
                0 -> null
                else -> CheckInLocation.CREATOR.createFromParcel(parcel)
            },
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readDouble(),
            when (parcel.readInt()) {
                0 -> null
                else -> PostLink.CREATOR.createFromParcel(parcel)
            },
            when (parcel.readInt()) {
                0 -> null
                else -> Circle.CREATOR.createFromParcel(parcel)
            },
            when (parcel.readInt()) {
                0 -> null
                else -> parcel.readInt() != 0
            },
            when (parcel.readInt()) {
                0 -> null
                else -> (0 until parcel.readInt()).map {
                    PostLinkSmall.CREATOR.createFromParcel(parcel)
                }
            }
        )

        override fun newArray(size: Int): Array<Post?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(content)
        dest.writeString(html_content)
        // Every write below must mirror createFromParcel's reads; one missing or extra write
        // shifts all later fields.
        when (attachment) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                // The count goes before the elements so the reader knows how many Attachments to
                // rebuild.
                dest.writeInt(attachment!!.size)
                attachment!!.forEach {
                    it.writeToParcel(dest, flags)
                }
            }
        }
        when (user) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                user!!.writeToParcel(dest, flags)
            }
        }
        when (location) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                location!!.writeToParcel(dest, flags)
            }
        }
        dest.writeInt(comment_count)
        dest.writeInt(like_count)
        dest.writeInt(if (is_like) 1 else 0)
        dest.writeDouble(created_at)
        when (link) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                link!!.writeToParcel(dest, flags)
            }
        }
        when (circle) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                circle!!.writeToParcel(dest, flags)
            }
        }
        // The flag comes first so that a null top writes nothing further, matching the reader's
        // null branch.
        when (top) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeInt(if (top!!) 1 else 0)
            }
        }
        when (links) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeInt(links!!.size)
                links!!.forEach {
                    it.writeToParcel(dest, flags)
                }
            }
        }
    }
}
