/*
 * Carries five nullable strings across Android Parcels. writeToParcel writes them in constructor
 * order, and CREATOR reads them back in that same order, so the two must stay in step.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class UserUrlSetting(val phone: String?, val disable: String?, val diamond: String?, val coin: String?, val vip: String?) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(phone)
		parcel.writeString(disable)
		parcel.writeString(diamond)
		parcel.writeString(coin)
		parcel.writeString(vip)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<UserUrlSetting> {
		override fun createFromParcel(parcel: Parcel): UserUrlSetting {
			// Arguments are read by position to match the write order, so reordering either side
			// swaps the fields.
			return UserUrlSetting(
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString())
		}

		override fun newArray(size: Int): Array<UserUrlSetting?> {
			return arrayOfNulls(size)
		}
	}
}
