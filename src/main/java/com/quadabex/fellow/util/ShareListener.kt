/*
 * Reacts to share outcomes by showing an error toast only on failure; the start, result and cancel
 * callbacks do nothing.
 */
package com.quadabex.fellow.util

import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 *
 * @Description: 分享回调
 *
 */
class ShareListener : UMShareListener {
    override fun onResult(p0: SHARE_MEDIA?) {

    }

    override fun onCancel(p0: SHARE_MEDIA?) {

    }

    override fun onStart(p0: SHARE_MEDIA?) {
    }

    override fun onError(media: SHARE_MEDIA, e: Throwable) {
        val throwMsg = e.message
        // 错误码 2008 表示目标应用未安装
        if (throwMsg != null && throwMsg.contains("2008")) {
            ToastUtil.showError("\u6ca1\u6709\u5b89\u88c5\u5e94\u7528")
        } else {
            // Any other error shows the exception's own message, or a fixed fallback text when
            // that message is null.
            ToastUtil.showError(throwMsg ?: "\u5206\u4eab\u5931\u8d25")
        }
    }
}
