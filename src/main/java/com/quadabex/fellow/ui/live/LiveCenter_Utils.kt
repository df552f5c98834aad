/*
 * Helpers for the live room: one matches a server sid against the local RTC uid, and one reports
 * RTC events to the server together with error details.
 */
package com.quadabex.fellow.ui.live

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager

/**
 * Get if the sid match the rtc's uid
 * 判断sid是否和当前的rtc的uid对应上
 */
internal fun LiveCenter.isSidMatchRtcUid(sid: Int?, rtcUID: Int): Boolean {
    // The rule is that rtcUID equals sid's digits followed by exactly two more digits; for
    // example, sid 1234 matches 123401 but not 12340 or 1234012.
    if (sid == null) return false
    return rtcUID.toString().startsWith(sid.toString())
            && rtcUID.toString().length == sid.toString().length + 2
}

internal fun LiveCenter.reportEvent(
    event: AgoraEvent,
    roomId: String? = null,
    state: Int = 0,
    description: String = "",
    error: Throwable? = null,
) {
    // A LiveException supplies its own code and msg, any other throwable gives code 0 with its
    // toString, and no error gives an empty message.
    val code = if (error is LiveException) error.code else 0
    val msg = if (error is LiveException) {
        error.msg
    } else {
        error?.toString()
    } ?: ""

    // The current epoch millis is appended to every description.
    val _description = "$description\nTime:${System.currentTimeMillis()}"

    // The room id falls back to currentRoom's id and then to an empty string; the response and any
    // failure are both ignored.
    ApiService.api.roomAgoraEvent(
        mapOf(
            "room_id" to (roomId ?: currentRoom?.id ?: ""),
            "device_uid" to CacheManager.getRtcLoginUID(),
            "event" to event.event,
            "state" to state,
            "description" to _description,
            "error_code" to code,
            "error_msg" to msg
        )
    ).subscribe({}, {})
}
