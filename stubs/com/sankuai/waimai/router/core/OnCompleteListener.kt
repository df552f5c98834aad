// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

interface OnCompleteListener {
    fun onSuccess(request: UriRequest)

    fun onError(request: UriRequest, resultCode: Int)
}
