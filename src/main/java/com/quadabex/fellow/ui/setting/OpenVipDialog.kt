package com.quadabex.fellow.ui.setting

import android.content.Context

/**
 * onAppPay is called at once on the caller's thread. context and pid are not read.
 */
fun payVIP(context: Context, pid: String, onAppPay: () -> Unit) {
    onAppPay()
}
