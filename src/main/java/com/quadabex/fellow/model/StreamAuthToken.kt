package com.quadabex.fellow.model

/**
 * 流媒体鉴权
 * data class
 */
data class StreamAuthToken (
    val auth_token: String,  // 鉴权token
    val biz_id: String,
)
