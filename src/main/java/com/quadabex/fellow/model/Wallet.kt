/*
 * Holds a user's wallet balances and membership data in a Parcelable data class, so it can be
 * passed in Intents or Bundles.
 */
package com.quadabex.fellow.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code from the constructor properties, and the four fields without
 * defaults must always be given.
 */
@Parcelize
data class Wallet(
    /**
     * 总收益
     */
    var income: Int = 0,
    /**
     * 余额钱包
     */
    var balance: Int = 0,
    /**
     * 财富值
     */
    var wealth: Int = 0,
    /**
     * 主播亲密值
     */
    val host: Int = 0,
    /**
     * 币
     */
    var diamond: Int = 0,

    var service: String? = "",

    var withdraw: String = "",
    /**
     * 会员到期时间
     */
    var vip_expire: String?,
    /**
     * vip product 名称
     */
    val vip_product: String?,
    /**
     * 是否可以续费
     */
    val can_renew: Boolean = false,
    /**
     * 会员身份标识
     */
    var vip_effective_tag:Int,

    /**
     * 勋章
     */
    var badges:ArrayList<String>?
):Parcelable{
    /**
     * 是否是会员
     */
    fun isVip():Boolean{

        // Any positive tag means VIP, so 2 gives true while 0 or -1 gives false.
        return vip_effective_tag>0
    }

}
