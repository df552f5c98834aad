package com.quadabex.fellow.util

import com.umeng.socialize.bean.SHARE_MEDIA

/**
 *
 * @Description: 分享模型
 *
 */
data class ShareItem(var logo: Int, var title: String, var shareMedia: SHARE_MEDIA)
