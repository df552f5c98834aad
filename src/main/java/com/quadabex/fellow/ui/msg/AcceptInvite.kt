/*
 * Click callback that passes a non-null group invite to the adapter; a null invite does nothing.
 */
package com.quadabex.fellow.ui.msg

import com.quadabex.fellow.model.NimGroupInvite

internal 
class AcceptInvite(private val invite : NimGroupInvite?, private val adapter: ChatAdapter): () -> Unit {
    override fun invoke() {
        invite?.let { adapter.acceptGroupInvite(it) }
    }
}
