/*
 * Holds one room user with an RTC id, invite and kick texts, and invite and kick flags that
 * default to true.
 */
package com.quadabex.fellow.model

data class RoomOnlineUser(
    val user: User? = null,
    /** rtc服务用户id*/
    val rtc_uid: String? = null,
    /** 邀请上麦说明*/
    val invite: String? = null,
    /** 是否可以邀请上麦*/
    val invite_enable: Boolean = true,
    /** 踢出房间说明*/
    val kick: String? = null,
    /** 是否可以踢出房间*/
    val kick_enable: Boolean = true
)
