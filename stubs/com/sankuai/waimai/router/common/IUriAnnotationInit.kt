// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.common

/** Registers the scheme://host/path routes on the handler. */
interface IUriAnnotationInit {
    fun init(handler: UriAnnotationHandler?)
}
