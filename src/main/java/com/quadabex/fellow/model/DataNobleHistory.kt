/*
 * One noble score record, with its timestamp kept as a Double.
 */
package com.quadabex.fellow.model

class DataNobleHistory(
        val title: String, // 内容
        val score: Int, // 爵位积分，正的为赠送，负的为消耗
        val timestamp: Double)
