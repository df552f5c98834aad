// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.xuexiang.xupdate.entity.PromptEntity
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.listener.IUpdateParseCallback
import com.xuexiang.xupdate.proxy.IUpdateChecker
import com.xuexiang.xupdate.proxy.IUpdateDownloader
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import com.xuexiang.xupdate.proxy.IUpdateParser
import com.xuexiang.xupdate.proxy.IUpdatePrompter
import com.xuexiang.xupdate.proxy.IUpdateProxy
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateChecker
import com.xuexiang.xupdate.service.OnFileDownloadListener
import java.io.File

/**
 * One update run: check (http service) -> parse (parser) -> prompt (prompter) -> download
 * (downloader through the http service).
 */
class UpdateManager private constructor(builder: Builder) : IUpdateProxy {
    override val context: Context = builder.context
    private val url = builder.url
    private val params: Map<String, Any> = LinkedHashMap<String, Any>().apply {
        putAll(XUpdate.get().params)
        putAll(builder.params)
    }
    private val checker: IUpdateChecker = builder.checker ?: DefaultUpdateChecker()
    private val promptEntity = PromptEntity().apply { themeColor = builder.themeColor }
    /**
     * The prompt is always this plain AlertDialog and the downloader is always the one below, with
     * no progress shown. The library's Builder also accepts a custom prompter and downloader, and
     * by default it shows its own update dialog with download progress.
     */
    private val prompter: IUpdatePrompter = DialogUpdatePrompter()
    private val downloader: IUpdateDownloader = HttpUpdateDownloader()
    private val mainHandler = Handler(Looper.getMainLooper())

    override val updateHttpService: IUpdateHttpService
        get() = XUpdate.get().updateHttpService
            ?: throw IllegalStateException("XUpdate.get().setIUpdateHttpService(...).init(...) was not called")

    fun update() {
        if (XUpdate.get().updateHttpService == null || url.isEmpty()) {
            checker.noNewVersion(IllegalStateException("XUpdate is not initialised or the update url is empty"))
            return
        }
        checker.onBeforeCheck()
        checker.checkVersion(XUpdate.get().useGet, url, params, this)
    }

    override fun parseJson(json: String, callback: IUpdateParseCallback) {
        val parser: IUpdateParser = XUpdate.get().updateParser
            ?: throw IllegalStateException("no update parser set")
        if (parser.isAsyncParser()) {
            parser.parseJson(json, callback)
        } else {
            callback.onParseResult(parser.parseJson(json))
        }
    }

    override fun findNewVersion(updateEntity: UpdateEntity) {
        // The answer may arrive on a network thread; the prompt is UI.
        mainHandler.post { prompter.showPrompt(updateEntity, this, promptEntity) }
    }

    override fun noNewVersion(throwable: Throwable?) {
        checker.noNewVersion(throwable)
    }

    override fun startDownload(updateEntity: UpdateEntity, downloadListener: OnFileDownloadListener?) {
        downloader.startDownload(updateEntity, downloadListener)
    }

    override fun cancelDownload() {
        downloader.cancelDownload()
    }

    /**
     * A plain dialog with the version name and description; "立即升级" starts the download, whose
     * apk then goes to the system's install prompt.
     */
    private class DialogUpdatePrompter : IUpdatePrompter {
        override fun showPrompt(updateEntity: UpdateEntity, updateProxy: IUpdateProxy, promptEntity: PromptEntity) {
            val activity = updateProxy.context as? Activity ?: return
            if (activity.isFinishing) {
                return
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(updateEntity.versionName)
                .setMessage(updateEntity.updateContent)
                .setPositiveButton("立即升级") { _, _ -> updateProxy.startDownload(updateEntity, InstallListener(activity)) }
                .setNegativeButton("取消", null)
                .show()
            if (promptEntity.themeColor != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(promptEntity.themeColor)
            }
        }
    }

    /**
     * Tells that the download started or failed, and opens the downloaded apk in the package
     * installer, as the library's own prompt does.
     */
    private class InstallListener(private val activity: Activity) : OnFileDownloadListener {
        override fun onStart() {
            Toast.makeText(activity, "正在下载新版本", Toast.LENGTH_SHORT).show()
        }

        override fun onProgress(progress: Float, total: Long) {
        }

        override fun onCompleted(file: File) {
            activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun onError(throwable: Throwable) {
            Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Downloads the apk into the apk cache dir through the http service.
     */
    private inner class HttpUpdateDownloader : IUpdateDownloader {
        private var downloadingUrl: String? = null

        override fun startDownload(updateEntity: UpdateEntity, downloadListener: OnFileDownloadListener?) {
            val downloadUrl = updateEntity.downloadUrl
            if (downloadUrl.isNullOrEmpty()) {
                downloadListener?.onError(IllegalStateException("the update has no download url"))
                return
            }
            val dir = XUpdate.get().apkCacheDir ?: context.cacheDir.absolutePath
            val fileName = downloadUrl.substringBefore('?').substringAfterLast('/').ifEmpty { "update.apk" }
            downloadingUrl = downloadUrl
            updateHttpService.download(downloadUrl, dir, fileName, object : IUpdateHttpService.DownloadCallback {
                override fun onStart() {
                    downloadListener?.onStart()
                }

                override fun onProgress(progress: Float, total: Long) {
                    downloadListener?.onProgress(progress, total)
                }

                override fun onSuccess(file: File?) {
                    downloadingUrl = null
                    downloadListener?.onCompleted(file ?: File(dir, fileName))
                }

                override fun onError(throwable: Throwable?) {
                    downloadingUrl = null
                    downloadListener?.onError(throwable ?: IllegalStateException("download failed"))
                }
            })
        }

        /**
         * This is empty here, so nothing moves to the background and no notification appears. The
         * library's downloader hands a running download over to a notification when this is
         * called.
         */
        override fun backgroundDownload() {
        }

        override fun cancelDownload() {
            downloadingUrl?.let { updateHttpService.cancelDownload(it) }
            downloadingUrl = null
        }
    }

    class Builder(internal val context: Context) {
        internal var url = ""
        internal val params = LinkedHashMap<String, Any>()
        internal var checker: IUpdateChecker? = null
        internal var themeColor = 0

        fun updateUrl(updateUrl: String): Builder {
            url = updateUrl
            return this
        }

        /** A parameter sent with this check only, on top of the global ones. */
        fun param(key: String, value: Any): Builder {
            params[key] = value
            return this
        }

        fun updateChecker(updateChecker: IUpdateChecker): Builder {
            checker = updateChecker
            return this
        }

        fun promptThemeColor(themeColor: Int): Builder {
            this.themeColor = themeColor
            return this
        }

        fun update() {
            UpdateManager(this).update()
        }
    }
}
