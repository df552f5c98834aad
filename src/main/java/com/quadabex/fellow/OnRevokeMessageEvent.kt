/*
 * Wraps one IMMessage in a mutable holder and has no behaviour.
 */
package com.quadabex.fellow

import com.netease.nimlib.sdk.msg.model.IMMessage

class OnRevokeMessageEvent(var msg: IMMessage)
