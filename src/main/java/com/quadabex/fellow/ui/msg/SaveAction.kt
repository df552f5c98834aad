/*
 * Singleton attachment callback. Invoking it leaves the attachment untouched.
 */
package com.quadabex.fellow.ui.msg

import com.netease.nimlib.sdk.msg.attachment.FileAttachment

internal object SaveAction : (FileAttachment) -> Unit {
    override fun invoke(it: FileAttachment) {
    }

}
