package com.quadabex.fellow.model

/**
 * 通知未读数（notification/unread/）. The circle and group counts are vars: screens zero them
 * in place and republish the same object.
 */
data class NotificationUnread(
    val visit: Int = 0,
    var circle_apply: Int? = null,
    var join_circle: Int? = null,
    var group_apply: Int? = null
)
