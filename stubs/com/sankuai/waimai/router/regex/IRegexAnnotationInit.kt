// Stand-in for WMRouter (com.sankuai.waimai.router), not served: only the members this app calls.
package com.sankuai.waimai.router.regex

/** Registers the regex routes on the handler. */
interface IRegexAnnotationInit {
    fun init(handler: RegexAnnotationHandler?)
}
