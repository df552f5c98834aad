/*
 * Holds the title, description, thumbnail and link of a shared page. It travels between Android
 * components as a Parcelable. umWeb turns it into a UMWeb share target for the Umeng share calls.
 */
package com.quadabex.fellow.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.util.GlideUtil

data class ShareObject(
    var title: String,
    var desc: String,
    var thumb: String,
    var link: String,
) : Parcelable {
    fun umWeb(context: Context): UMWeb {
        val web = UMWeb(link)
        web.setDescription(desc)
        web.setTitle(title)
        // The thumb value goes through GlideUtil.getFinalUrl with "mthumb" as the second argument
        // before it is wrapped in a UMImage.
        web.setThumb(UMImage(context, GlideUtil.getFinalUrl(thumb, "mthumb")))
        return web
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareObject?> =
            object : Parcelable.Creator<ShareObject?> {
                // Reads the four strings in exactly the order writeToParcel writes them. A null
                // string fails its !! check and throws.
                override fun createFromParcel(parcel: Parcel): ShareObject? {
                    return ShareObject(
                        title = parcel.readString()!!,
                        desc = parcel.readString()!!,
                        thumb = parcel.readString()!!,
                        link = parcel.readString()!!,
                    )
                }

                override fun newArray(size: Int): Array<ShareObject?>? {
                    return arrayOfNulls(size)
                }
            }
    }
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keep this order in step with createFromParcel, since a Parcel is read back by position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(thumb)
        dest.writeString(link)
    }
}
