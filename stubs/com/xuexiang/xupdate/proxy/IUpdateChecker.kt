// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy

/**
 * Runs the version check: the request, then the handling of its answer.
 */
interface IUpdateChecker {
    fun onBeforeCheck()

    fun checkVersion(isGet: Boolean, url: String, params: Map<String, Any>, updateProxy: IUpdateProxy)

    fun onAfterCheck()

    fun processCheckResult(result: String, updateProxy: IUpdateProxy)

    fun noNewVersion(throwable: Throwable?)
}
