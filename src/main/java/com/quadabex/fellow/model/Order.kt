/*
 * The service order model, passed between screens as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order. The nullable status_list and
 * created_at are written as an int flag, 1 or 0, and the value follows only when the flag is 1.
 * Status is a nested progress step with its own CREATOR, used for the list.
 */
package com.quadabex.fellow.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 服务订单
 */
data class Order(
    val id: String = "",
    val service: Service? = null,
    val order_user: User? = null,
    val status: Int = 0,
    val status_text: String? = null,
    val status_list: List<Status>? = null,
    val created_at: Double? = null,
    val finished: Boolean = false,
    val pay_count: Int = 1,
    val pay_amount: Int = 0,
    val star: Float = 0f
) : Parcelable {

    /**
     * An unknown status code reads as none.
     */
    val orderStatus: OrderStatus
        get() = OrderStatus.from(status) ?: OrderStatus.none

    /**
     * Order.empty (and any order without an id) stands for "no order".
     */
    fun isEmpty() = id.isEmpty()

    /**
     * One step of the order's progress row; marked steps are the ones reached.
     */
    data class Status(val text: String = "", val mark: Boolean = false) : Parcelable {

        // mark travels as an int, 1 for true and 0 for false. A null text read back becomes "".
        constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt() == 1)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(text)
            parcel.writeInt(if (mark) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        // Named CREATOR so Android's Parcelable machinery and
        // parcel.createTypedArrayList(Status.CREATOR) can find it.
        companion object CREATOR : Parcelable.Creator<Status> {
            override fun createFromParcel(parcel: Parcel): Status {
                return Status(parcel)
            }

            override fun newArray(size: Int): Array<Status?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The order must mirror writeToParcel; the lists and created_at are a presence flag then the
     * value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable(Service::class.java.classLoader),
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.createTypedArrayList(Status.CREATOR),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readInt() == 1,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(service, flags)
        parcel.writeParcelable(order_user, flags)
        parcel.writeInt(status)
        parcel.writeString(status_text)
        // When status_list is null, only 0 is written, so the reader's readInt() == 0 yields null
        // and skips the list read. An empty list writes 1 and then a zero-length list, and it
        // comes back empty, not null.
        status_list?.let {
            parcel.writeInt(1)
            parcel.writeTypedList(it)
        } ?: parcel.writeInt(0)
        created_at?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        // finished is written as 1 or 0 and read back with readInt() == 1.
        parcel.writeInt(if (finished) 1 else 0)
        parcel.writeInt(pay_count)
        parcel.writeInt(pay_amount)
        parcel.writeFloat(star)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Order> {
        /**
         * The "no order" value used by the order view models.
         */
        val empty = Order()

        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }
}
