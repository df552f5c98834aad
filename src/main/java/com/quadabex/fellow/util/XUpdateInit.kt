/*
 * Sets up the XUpdate library once for the app and then runs update checks against the update
 * endpoint. init configures the global behaviour: GET requests carrying the installed version
 * code, manual rather than automatic mode, an OkHttp-based HTTP service, a parser built with the
 * same version code, and the external cache directory for downloaded APKs. Each checkUpdate
 * overload builds a one-off request to URL on top of those settings, so init is expected to have
 * run first.
 */
package com.quadabex.fellow.util

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import com.quadabex.fellow.helper.update.CustomUpdateParse
import com.quadabex.fellow.helper.update.OKHttpUpdateHttpService
import com.quadabex.taowo.R
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.proxy.IUpdateChecker
import com.xuexiang.xupdate.utils.UpdateUtils

object XUpdateInit {
    // The API's other/update/; where a run points the API elsewhere (taowo.api.url, as ApiService
    // reads it), the check goes there too. Read at each check, not when this object is made.
    private val URL get() = System.getProperty("taowo.api.url")?.let { it + "other/update/" }
        ?: "https://api.updates.example/api/other/update/"

    fun init(app: Application) {
        // The version code is read once and used both as the request's version parameter and by
        // the parser, so both compare against the same value.
        val versionCode = UpdateUtils.getVersionCode(app)
        XUpdate.get()
            .debug(false)
            .isWifiOnly(false)
            .isGet(true)
            .isAutoMode(false)
            .param("version", versionCode)
            .setIUpdateHttpService(OKHttpUpdateHttpService())
            .setApkCacheDir(app.externalCacheDir!!.absolutePath)
            .setIUpdateParser(CustomUpdateParse(versionCode))
            .init(app)
    }

    fun checkUpdate(context: Context) {
        XUpdate.newBuild(context)
            .updateUrl(URL)
            .promptThemeColor(ContextCompat.getColor(context, R.color.mainColor))
            .update()
    }

    /**
     * Works like the check above, but also sends force=1 and passes the result to the caller's
     * updateChecker instead of the default checker.
     */
    fun checkUpdate(context: Context, updateChecker: IUpdateChecker) {
        XUpdate.newBuild(context)
            .updateUrl(URL)
            .param("force", "1")
            .updateChecker(updateChecker)
            .promptThemeColor(ContextCompat.getColor(context, R.color.mainColor))
            .update()
    }
}
