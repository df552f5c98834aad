/*
 * Represents a comment on a post, with its author, optional reply target, time and post id, and
 * writes it to an Android Parcel in a fixed order shared with createFromParcel. The two User
 * fields and created_at each get an int flag first, 0 for null, while nullable strings are written
 * directly.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class PostComment(
		var id: String,
		var content: String = "",
		var user: User? = null,
		var reply_user: User? = null,
		var reply_user_id: String? = null,
		var created_at: Double? = null,
		var post_id: String? = null
) : Parcelable {

	companion object CREATOR : Parcelable.Creator<PostComment> {
		override fun createFromParcel(parcel: Parcel): PostComment {
			val comment = PostComment(
					parcel.readString(),
					parcel.readString(),
					when (parcel.readInt()) {
						0 -> null
						else -> User.CREATOR.createFromParcel(parcel)
					},
					when (parcel.readInt()) {
						0 -> null
						else -> User.CREATOR.createFromParcel(parcel)
					},
					parcel.readString(),
					when (parcel.readInt()) {
						0 -> null
						else -> parcel.readDouble()
					},
					parcel.readString()
			)
			return comment
		}

		override fun newArray(size: Int): Array<PostComment?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(id)
		dest.writeString(content)
		when (user) {
			null -> dest.writeInt(0)
			else -> {
				dest.writeInt(1)
				user!!.writeToParcel(dest, flags)
			}
		}
		when (reply_user) {
			null -> dest.writeInt(0)
			else -> {
				dest.writeInt(1)
				reply_user!!.writeToParcel(dest, flags)
			}
		}
		dest.writeString(reply_user_id)
		// A flag of 1 is followed by the raw double, so a time of 0.0 stays distinct from a
		// missing one.
		when (created_at) {
			null -> dest.writeInt(0)
			else -> {
				dest.writeInt(1)
				dest.writeDouble(created_at!!)
			}
		}
		dest.writeString(post_id)
	}
}
