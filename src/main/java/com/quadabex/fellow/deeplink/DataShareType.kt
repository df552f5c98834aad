/*
 * Carries the data for a shared card. The QR icon, QR link and hint must always be present, while
 * the profile fields may be null, and only the two counts can be reassigned.
 */
package com.quadabex.fellow.deeplink

data class DataShareType(
    val type: String,
    val qr_hint: String?,
    val slogan: String?,
    val bg: String?,
    val app_icon: String?,
    val qr_icon: String, //二维码icon
    val qr_link: String, //二维码跳转
    val hint: String, //分享链接提示
    val nickname: String?,
    val gender: String?,
    val uid: String?,
    val age: Int?,
    val bio: String?,
    val avatar: String?, // 头像
    var be_like_count: Int?,
    var be_visited_count: Int?
)
