// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy.impl

import android.util.Log
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback
import com.xuexiang.xupdate.proxy.IUpdateChecker
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import com.xuexiang.xupdate.proxy.IUpdateProxy

/**
 * Asks the http service for the version answer, parses it and either prompts or reports no new
 * version (with the error, when the request or the parsing failed).
 */
open class DefaultUpdateChecker : IUpdateChecker {
    override fun onBeforeCheck() {
    }

    override fun checkVersion(isGet: Boolean, url: String, params: Map<String, Any>, updateProxy: IUpdateProxy) {
        val callback = object : IUpdateHttpService.Callback {
            override fun onSuccess(result: String?) {
                onAfterCheck()
                if (result.isNullOrEmpty()) {
                    noNewVersion(IllegalStateException("empty update answer"))
                } else {
                    processCheckResult(result, updateProxy)
                }
            }

            override fun onError(throwable: Throwable?) {
                onAfterCheck()
                noNewVersion(throwable ?: IllegalStateException("update check failed"))
            }
        }
        if (isGet) {
            updateProxy.updateHttpService.asyncGet(url, params, callback)
        } else {
            updateProxy.updateHttpService.asyncPost(url, params, callback)
        }
    }

    override fun onAfterCheck() {
    }

    override fun processCheckResult(result: String, updateProxy: IUpdateProxy) {
        try {
            updateProxy.parseJson(result, object : IUpdateParseCallback {
                override fun onParseResult(updateEntity: UpdateEntity?) {
                    if (updateEntity != null && updateEntity.isHasUpdate) {
                        updateProxy.findNewVersion(updateEntity)
                    } else {
                        noNewVersion(null)
                    }
                }
            })
        } catch (e: Exception) {
            noNewVersion(e)
        }
    }

    /**
     * This stub only logs the outcome, while XUpdate's own checker passes a missing update or a
     * failed check on as an update error to its error listener.
     */
    override fun noNewVersion(throwable: Throwable?) {
        Log.i("XUpdate", "no new version", throwable)
    }
}
