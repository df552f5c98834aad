/*
 * Opens GroupsActivity for any request routed here, without reading the URI, and reports 200 to
 * the router.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.ui.group.GroupsActivity

class MyGroupsHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest): Boolean = true
    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        GroupsActivity.start(request.getContext())
        callback.onComplete(200)
    }

}
