package com.quadabex.fellow.model

/**
 * 评价
 */
data class ServiceComment(
    val id: String,
    var created_at: Double?,
    var avatar: String?,
    var nickname: String?,
    var star: Float?,
    var content: String?
)
