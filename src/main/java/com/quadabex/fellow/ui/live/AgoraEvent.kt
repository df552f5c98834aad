/*
 * Enumerates the live-room event kinds, each carrying a fixed lowercase string key in event.
 */
package com.quadabex.fellow.ui.live

enum class AgoraEvent(val event: String) {
    JOIN_RTM("join_rtm"),
    LOGIN_RTM("login_rtm"),
    LEAVE_RTM("leave_rtm"),
    JOIN_RTC("join_rtc"),
    LEAVE_RTC("leave_rtc"),
    RTC_STATE("rtc_state"), // 连接状态
    RTC_ROLE_CHANGE("rtc_role"),
    RTC_RELAY("rtc_relay"),
    CALL_RTC_ROLE_CHANGE("call_rtc_role"),
    MUTE_MIC("mute_mic"), // 禁麦
    /**
     * RTMP_STATE's key is plain "rtmp", without the state suffix its name suggests.
     */
    RTMP_STATE("rtmp"),
    USER_JOIN("user_join"), // 进入频道
    USER_OFFLINE("user_offline"), // 下麦
    JOIN_RTC_ERROR("join_rtc_error"),
    LOCAL_AUDIO("local_audio"),
    EXCEPTION("exception")
}
