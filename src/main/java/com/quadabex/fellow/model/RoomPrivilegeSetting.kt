/*
 * Mutable room privilege flags, badge text and unlock list, defaulting to off or null.
 */
package com.quadabex.fellow.model

data class RoomPrivilegeSetting (
    var invisible: Boolean = false,
    var card_bg: Boolean = false, // 卡片背景是否开启
    var diy_badge: String? = null,
    var unlocks: List<String>? = null, // 房间解锁信息
    @Suppress("PropertyName") var diy_in_review: Boolean = false,
)
