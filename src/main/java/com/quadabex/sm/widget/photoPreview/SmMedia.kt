/*
 * Parcelable description of a single media item: its url, thumbnail, type code, size, duration and
 * three optional strings. writeToParcel writes the fields in a fixed order, and CREATOR reads them
 * back positionally into the secondary constructor. All three orders must stay aligned: url,
 * thumb, mediaType, width, height, duration, offset, tag, waterMark. fromAttachment builds an
 * instance from an Attachment, and it fills in the thumbnail only when the type code is 2.
 */
package com.quadabex.sm.widget.photoPreview

import android.os.Parcel
import android.os.Parcelable
import com.quadabex.fellow.model.Attachment

class SmMedia() : Parcelable{
    var url: String? = null
    var thumb: String? = null
    /**
     * Type code 1 is the default when nothing sets it.
     */
    var mediaType = 1
    var width = 0
    var height = 0
    var duration = 0
    var offset: String? = null
    var tag: String? = null//标识，识别点击帖子房源服务
    var waterMark: String? = null

    constructor(
        url: String?,         //视频是mp4, 音频是aac|wma|wav|mp3 | 图片是url
        thumb: String?,       //视频是缩略图, 音频是歌词, 图片是缩略图
        mediaType: Int,
        width: Int,
        height: Int,
        duration: Int,
        offset: String?,
        tag: String?,
        waterMark: String?
    ) : this() {
        this.url = url
        this.thumb = thumb
        this.mediaType = mediaType
        this.width = width
        this.height = height
        this.duration = duration
        this.offset = offset
        this.tag = tag
        this.waterMark = waterMark
    }

    /**
     * Adding or moving a field here requires the same change in createFromParcel, or every later
     * value is read into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(thumb)
        parcel.writeInt(mediaType)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(duration)
        parcel.writeString(offset)
        parcel.writeString(tag)
        parcel.writeString(waterMark)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * The resulting offset, tag and waterMark are always null, and thumb is null unless the
         * type is 2. A null duration becomes 0.
         */
        fun fromAttachment(attachment: Attachment) = SmMedia().also {
            it.width = attachment.width
            it.height = attachment.height
            it.mediaType = attachment.media_type
            // media type 2 is video: it carries a separate thumbnail
            if(it.mediaType == 2){
                it.url = attachment.validUrl
                it.thumb = attachment.thumbnail
            }else{
                it.url = attachment.validUrl
            }

            it.duration = attachment.duration ?: 0
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SmMedia> {
            override fun createFromParcel(parcel: Parcel): SmMedia {
                return SmMedia(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<SmMedia?> {
                return arrayOfNulls(size)
            }
        }
    }
}
