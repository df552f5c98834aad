/*
 * Wraps a list of IMMessage objects in one mutable holder.
 */
package com.quadabex.fellow

import com.netease.nimlib.sdk.msg.model.IMMessage

class OnReceiveMessageEvent(var messageList: List<IMMessage>)
