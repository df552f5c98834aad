// Stand-in for Aliyun RealIdentity (com.alibaba.security), not served: only the members this app calls.
package com.alibaba.security.realidentity

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The device-side face check cannot be had here: start answers as a completed check does
 * (AUDIT_PASS, on the main thread after the call returns), and the app's server then judges the
 * check by the biz_id it issued with the token.
 */
object RPVerify {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun init(context: Context) {
    }

    @JvmStatic
    fun start(context: Context, verifyToken: String, listener: RPEventListener) {
        mainHandler.post { listener.onFinish(RPResult.AUDIT_PASS, "1", null) }
    }
}
