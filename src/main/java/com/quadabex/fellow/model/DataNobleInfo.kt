/*
 * Noble status where every field has a default, so a default instance means level 0, no ally; only
 * exp is mutable.
 */
package com.quadabex.fellow.model

data class DataNobleInfo(
        val level: Int = 0, // 对应贵族ID，0代表不是贵族
        var exp: Int = 0, // 爵位积分
        val max_monarch_month: Int = 0, // 历史最高帝王贵族可续费月数

        val max_super_king_month: Int = 0, // 历史最高超级帝王贵族可续费月数，很少用到
        val expire_at: Double = 0.0, // 贵族过期时间
        val is_ally: Boolean = false, // 是否是盟友

        val ally_expire_at: Double = 0.0 // 盟友过期时间
)
