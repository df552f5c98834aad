// Stand-in for Umeng common (com.umeng.commonsdk): the served jar's bytecode fails the JVM's verifier
// under Robolectric, and the analytics service can't be reached here. Only the members this app calls.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, deviceType: Int, pushSecret: String?) {
    }
}
