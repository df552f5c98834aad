/*
 * Carries a set of access credentials, media directory names, a bucket, an endpoint and an upload
 * callback through Android Parcels. Each class writes its fields in declaration order, and its
 * CREATOR reads them back in that same order. The nested callback is written and read inline, with
 * no type marker.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

data class AliosToken(
        var AccessKeyId: String,
        var AccessKeySecret: String,
        var Expiration: String,
        var SecurityToken: String,
        var image_dir: String,
        var video_dir: String,
        var audio_dir: String,
        var bucket: String,
        var sound_dir: String,
        var end_point: String,
        var callback: Callback) : Parcelable {

    data class Callback(
            var url: String,
            var body: String) : Parcelable {

        /**
         * Writes url before body, and createFromParcel reads them in that order, so swapping these
         * two lines would swap the two values on read.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeString(body)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The creator is named CREATOR as Parcelable requires, and AliosToken's creator also calls
         * it directly to read the inline callback.
         */
        companion object CREATOR : Parcelable.Creator<Callback> {
            override fun createFromParcel(parcel: Parcel): Callback {
                return Callback(
                        parcel.readString()!!,
                        parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Callback?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Writes ten strings in declaration order, then the callback's two strings, for twelve entries
     * that CREATOR reads back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(AccessKeyId)
        parcel.writeString(AccessKeySecret)
        parcel.writeString(Expiration)
        parcel.writeString(SecurityToken)
        parcel.writeString(image_dir)
        parcel.writeString(video_dir)
        parcel.writeString(audio_dir)
        parcel.writeString(bucket)
        parcel.writeString(sound_dir)
        parcel.writeString(end_point)
        // Writes the callback inline with no class name or null marker, so the reader must call
        // Callback.CREATOR directly and not a generic readParcelable.
        callback.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AliosToken> {
        override fun createFromParcel(parcel: Parcel): AliosToken {
            // Each !! turns a null string read into a NullPointerException, because the
            // constructor parameters are non-null.
            return AliosToken(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    Callback.CREATOR.createFromParcel(parcel))
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<AliosToken?> {
            return arrayOfNulls(size)
        }
    }

}
