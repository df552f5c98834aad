/*
 * Bundles a result code, optional throwable and the message it concerns.
 */
package com.quadabex.fellow

import com.netease.nimlib.sdk.msg.model.IMMessage

class OnMessageSendResultEvent(var code: Int, var throwable: Throwable?, var message: IMMessage)
