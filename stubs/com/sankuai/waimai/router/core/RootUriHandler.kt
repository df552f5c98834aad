// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

import android.content.Context

/**
 * The top of the handler tree. The first request runs lazyInit once; then the children are tried
 * from the highest priority down (equal priorities in the order added). The result goes to the
 * request's OnCompleteListener: CODE_NOT_FOUND when no child took the request.
 */
@Suppress("UNUSED_PARAMETER")
open class RootUriHandler(context: Context) : UriHandler() {
    private class Child(val handler: UriHandler, val priority: Int)

    private val children = mutableListOf<Child>()

    private var initialized = false

    fun addChildHandler(handler: UriHandler, priority: Int) {
        val index = children.indexOfFirst { it.priority < priority }
        children.add(if (index < 0) children.size else index, Child(handler, priority))
    }

    protected open fun lazyInit() {
    }

    override fun shouldHandle(request: UriRequest): Boolean = children.isNotEmpty()

    override fun handleInternal(request: UriRequest, callback: UriCallback) {
        handleInChain(children.map { it.handler }, request, callback)
    }

    open fun startUri(request: UriRequest) {
        synchronized(this) {
            if (!initialized) {
                initialized = true
                lazyInit()
            }
        }
        handle(request, object : UriCallback {
            override fun onNext() = onComplete(UriResult.CODE_NOT_FOUND)

            override fun onComplete(resultCode: Int) {
                val listener = request.onCompleteListener ?: return
                if (resultCode == UriResult.CODE_SUCCESS) {
                    listener.onSuccess(request)
                } else {
                    listener.onError(request, resultCode)
                }
            }
        })
    }
}
