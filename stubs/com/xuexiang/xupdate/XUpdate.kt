// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate

import android.app.Application
import android.content.Context
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import com.xuexiang.xupdate.proxy.IUpdateParser

/**
 * Global settings of the update flow (set once at start-up) and the entry to a single check.
 */
class XUpdate private constructor() {
    internal var application: Application? = null
        private set
    internal val params = LinkedHashMap<String, Any>()
    internal var useGet = true
        private set
    internal var updateHttpService: IUpdateHttpService? = null
        private set
    internal var updateParser: IUpdateParser? = null
        private set
    internal var apkCacheDir: String? = null
        private set

    /** Logging switch; this stand-in does not log more when set. */
    fun debug(isDebug: Boolean): XUpdate = this

    /** Not enforced here: checks run on any network. */
    fun isWifiOnly(isWifiOnly: Boolean): XUpdate = this

    fun isGet(isGet: Boolean): XUpdate {
        useGet = isGet
        return this
    }

    /** Automatic (silent) install is not offered here; updates are always prompted. */
    fun isAutoMode(isAutoMode: Boolean): XUpdate = this

    /** A parameter sent with every version check. */
    fun param(key: String, value: Any): XUpdate {
        params[key] = value
        return this
    }

    fun setIUpdateHttpService(updateHttpService: IUpdateHttpService): XUpdate {
        this.updateHttpService = updateHttpService
        return this
    }

    fun setApkCacheDir(apkCacheDir: String): XUpdate {
        this.apkCacheDir = apkCacheDir
        return this
    }

    fun setIUpdateParser(updateParser: IUpdateParser): XUpdate {
        this.updateParser = updateParser
        return this
    }

    fun init(application: Application) {
        this.application = application
    }

    companion object {
        private val instance: XUpdate by lazy { XUpdate() }

        @JvmStatic
        fun get(): XUpdate = instance

        @JvmStatic
        fun newBuild(context: Context): UpdateManager.Builder = UpdateManager.Builder(context)
    }
}
