/*
 * Singleton message callback. Invoking it leaves the message untouched.
 */
package com.quadabex.fellow.ui.msg

import com.netease.nimlib.sdk.msg.model.IMMessage

internal object DelAction : (IMMessage) -> Unit {
    override fun invoke(it: IMMessage) {
    }
}
