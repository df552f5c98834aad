/*
 * Predicate that is true for any message whose uuid equals the captured message's uuid.
 */
package com.quadabex.fellow.ui.msg

import com.netease.nimlib.sdk.msg.model.IMMessage

internal 
class MatchesUuid(private val message: IMMessage): (IMMessage) -> Boolean {
    override fun invoke(it: IMMessage) = it.uuid == message.uuid
}
