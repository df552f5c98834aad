/*
 * Carries one group notification across a Parcel: an id, the user, a timestamp, a status, and an
 * optional title and link. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order: id, user, created_at, status, title, link.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

class DataGroupNotification (
    var id: String,
    var user: User,
    var created_at: Double = 0.0,
    var status: Int = 0,
    var title: String? = null,
    var link: String? = null,
) : Parcelable {
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            // The user is written inline with no null flag because the property is non-null, and
            // User.CREATOR reads it back from the same position.
            user.writeToParcel(this, flags)
            writeDouble(created_at)
            writeInt(status)
            writeString(title)
            writeString(link)
        }
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    companion object {
        
        @JvmField
        val CREATOR: Parcelable.Creator<DataGroupNotification> = object : Parcelable.Creator<DataGroupNotification> {
            override fun createFromParcel(parcel: Parcel): DataGroupNotification {
                // readString()!! throws if the id slot in the parcel held null.
                return DataGroupNotification(
                    parcel.readString()!!,
                    User.CREATOR.createFromParcel(parcel),
                    parcel.readDouble(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                )
            }
            
            override fun newArray(size: Int): Array<DataGroupNotification?> {
                return arrayOfNulls(size)
            }
        }
    }
}
