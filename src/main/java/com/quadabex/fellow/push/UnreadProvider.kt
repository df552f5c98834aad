package com.quadabex.fellow.push

import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.NotificationUnread
import com.quadabex.fellow.model.OrderCounts
import com.quadabex.fellow.rx.RxSchedulers

/**
 * Holds the unread notification counts and the open order count for the whole app. Screens
 * observe the LiveData; zeroing a count in place and reassigning unreadData.value republishes it.
 */
class UnreadProvider private constructor() {

    companion object {
        val instance: UnreadProvider by lazy { UnreadProvider() }

        @JvmStatic
        @JvmName("get")
        fun getInstance(): UnreadProvider = instance
    }

    val unreadData = MutableLiveData<NotificationUnread>()

    val orderCounts = MutableLiveData<OrderCounts>()

    val unread: NotificationUnread?
        get() = unreadData.value

    fun refreshUnread() {
        ApiService.api.notificationUnread()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                unreadData.value = it
            }, {
            })
    }

    /**
     * Zeroes the group application count once the user has seen the applications.
     */
    fun clearGroupUnread() {
        // A null count means the group entry is not offered at all, so it stays null.
        unreadData.value?.takeIf { it.group_apply != null }?.let {
            it.group_apply = 0
            unreadData.value = it
        }
    }

    fun refreshOrderCounts() {
        ApiService.api.orderCounts()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                orderCounts.value = it
            }, {
            })
    }
}
