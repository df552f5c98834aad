/*
 * Opens the group notifications screen for every request, whatever the URI holds, and then reports
 * success to the router.
 */
package com.quadabex.fellow.deeplink

import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult
import com.quadabex.fellow.ui.group.GroupNotificationsActivity

/**
 * 群申请
 */
class GroupAppliesHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        GroupNotificationsActivity.start(request.context)
        callback.onComplete(UriResult.CODE_OK)
    }

}
