/*
 * Models a service listing as a Parcelable so it can be passed between Android components.
 * writeToParcel writes the fields in a fixed order, and the nested User, Attachment, Channel,
 * ServiceHighlight and Share objects write themselves into the same parcel. CREATOR reads the
 * fields back in exactly that order. Each nullable nested object is preceded by an int flag, 0 for
 * null and 1 for present.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 提供服务
 */
data class Service(
    val id: String,
    val user: User?,
    val attachment: List<Attachment>?,
    val channel: Channel?,
    val name: String = "",
    var star: Float = 0f,
    val description: String?,
    val price: Int = 1,
    val order_number: Int = 0,
    val take_status: Int = 0, // 是否已接单标记
    val review_status: Int = 0, // 是否审核通过标记
    val review_info: String? = null, // 审核信息
    val comment_count: Int = 0,
    var highlights: ServiceHighlight? = null,
    var share:Share? = null
) :
    Parcelable {

    /**
     * Returns true only when take_status is 0; any other value, such as 1, gives false.
     */
    fun isTake() = this.take_status == 0

    /**
     * Maps review_status to a title: 0 and 2 get fixed strings, and any other value, for example
     * 1, yields an empty string.
     */
    val reviewStatusTitle: String get() {
        return when (this.review_status) {
            0 -> {
                "审核中"
            }
            2 -> {
                "审核未通过"
            }
            else -> {
                ""
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order is the parcel format: it must match CREATOR.createFromParcel field for
     * field, or every later read is shifted and misparsed.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
        // A list is written as flag, size, then each element: two attachments give 1, 2 and two
        // Attachment payloads, while null writes only 0 and no size.
        if (attachment == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(attachment.size)
            attachment.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (channel == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            channel.writeToParcel(parcel, flags)
        }
        parcel.writeString(name)
        parcel.writeFloat(star)
        parcel.writeString(description)
        parcel.writeInt(price)
        parcel.writeInt(order_number)
        parcel.writeInt(take_status)
        parcel.writeInt(review_status)
        parcel.writeString(review_info)
        parcel.writeInt(comment_count)
        if (highlights == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The safe call is needed because highlights is a mutable property, which Kotlin will
            // not smart-cast after the null check.
            highlights?.writeToParcel(parcel, flags)
        }
        if (share == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            share?.writeToParcel(parcel, flags)
        }
    }
    /**
     * Share data carried with a service; its four strings are written and read in the same order,
     * and only thumb may be null.
     */
    data class Share(
        val title:String,
        val desc:String,
        val link:String,
        val thumb:String?
    ):Parcelable{
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeString(desc)
            parcel.writeString(link)
            parcel.writeString(thumb)
        }

        override fun describeContents(): Int {
          return 0
        }
        companion object CREATOR : Parcelable.Creator<Share> {
            /**
             * The first three reads use !!, so a parcel holding null for title, desc or link
             * throws NullPointerException here.
             */
            override fun createFromParcel(parcel: Parcel): Share {
                return Share(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Share?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Service> {
        /**
         * Kotlin evaluates these arguments in the order written, which keeps the reads aligned
         * with writeToParcel, so reordering them breaks decoding; id and name use !! because they
         * are always written non-null.
         */
        override fun createFromParcel(parcel: Parcel): Service {
            return Service(
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else List(parcel.readInt()) { Attachment.CREATOR.createFromParcel(parcel) },
                if (parcel.readInt() == 0) null else Channel.CREATOR.createFromParcel(parcel),
                name = parcel.readString()!!,
                star = parcel.readFloat(),
                description = parcel.readString(),
                price = parcel.readInt(),
                order_number = parcel.readInt(),
                take_status = parcel.readInt(),
                review_status = parcel.readInt(),
                review_info = parcel.readString(),
                comment_count = parcel.readInt(),
                highlights = if (parcel.readInt() == 0) null else ServiceHighlight.CREATOR.createFromParcel(parcel),
                share =  if (parcel.readInt() == 0) null else Share.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Service?> {
            return arrayOfNulls(size)
        }
    }
}
