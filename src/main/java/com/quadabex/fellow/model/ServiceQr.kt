package com.quadabex.fellow.model

/**
 * 服务二维码
 * data class
 */
data class ServiceQr (
    var image: String         // 图片内容
)
