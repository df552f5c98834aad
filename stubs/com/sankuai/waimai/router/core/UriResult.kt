// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.core

object UriResult {
    const val CODE_SUCCESS = 200
    const val CODE_OK = CODE_SUCCESS
    const val CODE_BAD_REQUEST = 400
    const val CODE_NOT_FOUND = 404
    const val CODE_ERROR = 500
}
