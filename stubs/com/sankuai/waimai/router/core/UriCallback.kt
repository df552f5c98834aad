// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

interface UriCallback {
    /** The handler passes: the next handler in the chain gets the request. */
    fun onNext()

    /** The handler is done with the request, with a UriResult code. */
    fun onComplete(resultCode: Int)
}
