/*
 * Holds WeChat payment parameters and copies them into the open SDK PayReq.
 */
package com.quadabex.fellow.model

import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelpay.PayReq

class WechatPayData {
    var appid: String = ""
    var partnerid: String = ""
    var prepayid: String = ""
    /**
     * The JSON key is package, a Kotlin keyword, so Gson maps it to pkg.
     */
    @SerializedName("package")
    var pkg: String = ""
    var timestamp: String = ""
    var noncestr: String = ""
    var sign: String = ""

    /**
     * Builds a new PayReq on each call and copies the fields one to one, so empty strings pass
     * through unchanged.
     */
    fun createPayReq(): PayReq {
        val req = PayReq()
        req.appId = this.appid
        req.partnerId = this.partnerid
        req.prepayId = this.prepayid
        req.packageValue = this.pkg
        req.nonceStr = this.noncestr
        req.timeStamp = this.timestamp
        req.sign = this.sign
        return req
    }
}
