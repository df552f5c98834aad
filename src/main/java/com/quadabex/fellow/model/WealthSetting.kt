/*
 * Groups hide flags, wealth and host limits and mystery options; every field has a default, so a
 * no-argument instance can be built.
 */
package com.quadabex.fellow.model

data class WealthSetting(
    var hide_room_join: Boolean = false,
    var hide_host_level: Boolean = false,
    var hide_lord_level: Boolean = false,
    var wealth_limit: Int = 0,
    var host_limit: Int = 0,
    var mystery_enabled: Boolean = false,
    var vip_seat: Boolean = false,
    var top_user: String = "",
    var mystery_list: List<DataMystery>? = null,
    var transfer : String? = "servicedesk"
)
