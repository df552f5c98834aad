package com.quadabex.fellow.model

/**
 * 贵族等级规则
 */
data class DataNobleRule(
        val title: String,
        val content:String?,
        val left_icon: String?,
        val rich: List<DataNobleRuleRich>?
)
