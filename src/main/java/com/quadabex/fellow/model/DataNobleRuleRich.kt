package com.quadabex.fellow.model

/**
 * 贵族等级规则详细内容
 */
data class DataNobleRuleRich(
        val type: String,
        val content: String?,
        val column: Int?,
        val content_type: String?,
        val data: List<Any>?

)
