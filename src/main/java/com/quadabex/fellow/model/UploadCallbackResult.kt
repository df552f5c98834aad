/*
 * Carries an upload callback's code, message and optional Data id, and flattens them into a
 * Parcel. Parcel reads are positional, so each Parcel constructor and its matching writeToParcel
 * must keep the same field order. The CREATOR objects hand those constructors to the framework.
 */
package com.quadabex.fellow.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Describe 上传成功回调
 */
@SuppressLint("ParcelCreator")
data class UploadCallbackResult(var code: Int, var message: String, var data: Data?) : Parcelable {
    data class Data(var id: String?) : Parcelable {
        constructor(source: Parcel) : this(
                source.readString()
        )

        override fun describeContents() = 0

        /**
         * Data's whole parcel form is its one id string, which may be null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(id)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                override fun createFromParcel(source: Parcel): Data = Data(source)
                override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    /**
     * Reads code, then message, then a presence int. A value of 0 gives null data; any other value
     * makes Data read its id next.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readInt().let { if (it == 0) null else it.let { Data.CREATOR.createFromParcel(source) } }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(code)
        writeString(message)
        // The flag tells a missing Data apart from a Data whose id is null. For example, null data
        // writes only code, message and 0.
        var intFlag = 0
        if (data == null) {
            intFlag = 0
            writeInt(intFlag)
        } else {
            intFlag = 1
            writeInt(intFlag)
            data!!.writeToParcel(this, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UploadCallbackResult> = object : Parcelable.Creator<UploadCallbackResult> {
            override fun createFromParcel(source: Parcel): UploadCallbackResult = UploadCallbackResult(source)
            override fun newArray(size: Int): Array<UploadCallbackResult?> = arrayOfNulls(size)
        }
    }
}
