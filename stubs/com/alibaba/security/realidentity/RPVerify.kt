// Stand-in for Aliyun RealIdentity (com.alibaba.security), not served: only the members this app calls.
package com.alibaba.security.realidentity

import android.content.Context

/**
 * The verification service cannot be reached here: start reports AUDIT_NOT.
 */
object RPVerify {
    @JvmStatic
    fun init(context: Context) {
    }

    @JvmStatic
    fun start(context: Context, verifyToken: String, listener: RPEventListener) {
        listener.onFinish(RPResult.AUDIT_NOT, "-1", "real-person verification is not available here")
    }
}
