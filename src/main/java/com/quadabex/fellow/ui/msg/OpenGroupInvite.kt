/*
 * Opens the group screen through Router, using a URI built from the invite's group id. A null
 * invite or a null group_id opens nothing.
 */
package com.quadabex.fellow.ui.msg

import android.view.View
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.model.NimGroupInvite

internal 
class OpenGroupInvite(private val invite : NimGroupInvite?, private val view: View): () -> Unit {
    override fun invoke() {
        invite?.group_id?.let {
            Router.startUri(view.context, "taowo://group/$it/")
        }
    }
}
