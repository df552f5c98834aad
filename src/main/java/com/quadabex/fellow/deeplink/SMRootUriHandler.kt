/*
 * Acts as the root of the app's URI routing. It chains the host-and-path matcher, the regex
 * matcher and a StartUriHandler fallback by priority, and fills the two matchers from RouterInit
 * in lazyInit. Its shouldHandle and startUri overrides defer to RootUriHandler unchanged.
 */
package com.quadabex.fellow.deeplink

import android.content.Context
import com.sankuai.waimai.router.common.StartUriHandler
import com.sankuai.waimai.router.common.UriAnnotationHandler
import com.sankuai.waimai.router.core.RootUriHandler
import com.sankuai.waimai.router.core.UriRequest
import com.sankuai.waimai.router.regex.RegexAnnotationHandler

class SMRootUriHandler(context: Context): RootUriHandler(context) {
    private val mUriAnnotationHandler = UriAnnotationHandler("", "")
    private val mRegexAnnotationHandler = RegexAnnotationHandler()

    init {
        // At priority 200 the host-and-path matcher ranks ahead of the regex matcher at 100.
        addChildHandler(mUriAnnotationHandler, 200)
        addChildHandler(mRegexAnnotationHandler, 100)

        // 最低优先级兜底，用于兼容一些未知特殊Scheme
        addChildHandler(StartUriHandler(), -100)
    }

    override fun lazyInit() {
        RouterInit.UriAnnotationInit().init(mUriAnnotationHandler)
        RouterInit.RegexAnnotationInit().init(mRegexAnnotationHandler)
    }

    override fun shouldHandle(request: UriRequest): Boolean {
        return super.shouldHandle(request)
    }

    override fun startUri(request: UriRequest) {
        return super.startUri(request)
    }
}
