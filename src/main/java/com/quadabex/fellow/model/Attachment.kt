/*
 * Describes a media attachment and passes it between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order and CREATOR reads them back in that same order,
 * so both sides must change together. media_type holds one of the kind constants, which the
 * is-checks compare against, and validUrl chooses between url and raw_url.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class Attachment(
    var id: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    val duration: Int? = 0,
    var url: String?,
    val raw_url: String? = null,
    val thumbnail: String? = null,
    val media_type: Int = 0,
    var path: String? = null
) :
    Parcelable {

    /**
     * Falls back to raw_url whenever url is null or empty, so it returns null only when raw_url is
     * also null.
     */
    val validUrl: String? get() {
        if (url.isNullOrEmpty()) {
            return raw_url
        }
        return url
    }

    companion object CREATOR : Parcelable.Creator<Attachment> {
        /**
         * Values stored in media_type; the checks below compare against these.
         */
        const val IMAGE = 1
        const val VIDEO = 2
        const val AUDIO = 3
        const val GIF = 4

        /**
         * Arguments are read by position in exactly the order writeToParcel writes them. The
         * duration slot reads a 0/1 presence flag first and reads the value only when the flag is
         * nonzero.
         */
        override fun createFromParcel(parcel: Parcel): Attachment {
            return Attachment(
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Attachment?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // The flag keeps a null duration null after the round trip instead of turning it into a
        // number.
        if (duration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(duration)
        }
        parcel.writeString(url)
        parcel.writeString(raw_url)
        parcel.writeString(thumbnail)
        parcel.writeInt(media_type)
        parcel.writeString(path)
    }

    /**
     * GIF counts as an image here, so media_type 1 and media_type 4 both return true.
     */
    fun isImage(): Boolean {
        return media_type == IMAGE || media_type == GIF
    }

    fun isVideo(): Boolean {
        return media_type == VIDEO
    }

    fun isAudio(): Boolean {
        return media_type == AUDIO
    }

    // Property forms of the three checks above, which many callers use.
    @get:JvmName("isImageProperty") val isImage: Boolean get() = isImage()
    @get:JvmName("isVideoProperty") val isVideo: Boolean get() = isVideo()
    @get:JvmName("isAudioProperty") val isAudio: Boolean get() = isAudio()
}
