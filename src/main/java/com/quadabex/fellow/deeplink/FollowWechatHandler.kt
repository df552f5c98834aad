/*
 * Shows a dialog telling the user how to find and follow the app's WeChat public account, with one
 * button that just closes it.
 */
package com.quadabex.fellow.deeplink

import androidx.appcompat.app.AlertDialog
import com.sankuai.waimai.router.core.UriCallback
import com.sankuai.waimai.router.core.UriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.core.UriResult

/**
 * 关注公众号
 */
class FollowWechatHandler : UriHandler() {
    override fun shouldHandle(request: UriRequest) = true

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        AlertDialog.Builder(request.context)
            .setTitle("欢迎关注示例App公众号")
            .setMessage("打开微信，搜索公众号“示例APP”并关注")
            .setPositiveButton("我知道了", null)
            .show()
        // Success is reported as soon as the dialog appears, without waiting for the user to
        // dismiss it.
        callback.onComplete(UriResult.CODE_OK)
    }

}
