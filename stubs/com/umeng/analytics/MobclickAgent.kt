// Stand-in for Umeng analytics (com.umeng.analytics, part of Umeng common): the service can't be
// reached here, so reported errors go to the log. Only the members this app calls.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    @JvmStatic
    fun reportError(context: Context, error: String) {
        Log.e("MobclickAgent", error)
    }

    @JvmStatic
    fun reportError(context: Context, error: Throwable) {
        Log.e("MobclickAgent", "reported", error)
    }
}
