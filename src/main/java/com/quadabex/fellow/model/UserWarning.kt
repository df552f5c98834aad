/*
 * A Parcelable warning with two nullable flags and a text. Each flag is written as a presence int
 * and then a value int, so null survives the round trip.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class UserWarning(val hide_content: Boolean? = false, val text: String? = "", val blur: Boolean? = false) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// A marker of 0 means null and has no value after it; a marker of 1 is followed by 1 for
		// true or 0 for false.
		if (hide_content == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(if(hide_content) 1 else 0)
		}
		parcel.writeString(text)
		if (blur == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(if(blur) 1 else 0)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<UserWarning> {
		override fun createFromParcel(parcel: Parcel): UserWarning {
			return UserWarning(
					if (parcel.readInt() == 0) null else parcel.readInt() != 0, // hide_content
					parcel.readString(), // text
					if (parcel.readInt() != 0) parcel.readInt() != 0 else null) // blur
		}

		override fun newArray(size: Int): Array<UserWarning?> {
			return arrayOfNulls(size)
		}
	}
}
