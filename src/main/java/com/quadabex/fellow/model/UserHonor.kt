/*
 * Turns three honor levels into badge keys; level 3 gives "wealth_3".
 */
package com.quadabex.fellow.model

data class UserHonor(var level: Int = 0, var vip: Int = 0, var host: Int = 0) {
    fun toBadges() = arrayListOf("wealth_$level", "vip_$vip", "host_$host")

}
