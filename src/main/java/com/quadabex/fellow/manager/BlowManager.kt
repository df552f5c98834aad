/*
 * Downloads an animation video into a cache file named by the URL's MD5 hex and plays it full
 * screen over the content view of the latest Activity through an AnimView. The view is removed
 * when playback completes. download fetches on the IO scheduler with a 3-second timeout and plays
 * on the main thread. A cached file plays without any network call. downloadingUrls stops a second
 * fetch of a URL while one is in flight, and the URL is removed from it on finish, error or
 * dispose. Bytes go to a ".tmp" file that is renamed into place only after the whole body is
 * written, so a partial download never looks cached.
 */
package com.quadabex.fellow.manager

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.util.ScaleType
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.ext.removeFromSuperview

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Okio

object BlowManager {
    private const val VAP_VIEW_TAG = "vap_tag"
    /**
     * Replaced on every download call, even one skipped as a duplicate, so playback targets the
     * context of the latest call rather than the one that started the fetch.
     */
    private var latestContextWeak: WeakReference<Context>? = null
    val TAG = "blow"
    private val downloadingUrls: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    fun download(url: String, context: Context) {
        latestContextWeak = WeakReference(context)
        if (downloadingUrls.contains(url)) {
            return
        }
        Observable.just(url)
                .subscribeOn(Schedulers.io())
                .flatMap { url -> downloadFile(url) }
                .timeout(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    Log.i(TAG, "download finish:${file}")
                    // Failures while building or starting the view are printed and dropped.
                    try {
                        play(file, url)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, { error ->
                    Log.i(TAG, "download error:${error}")
                })
    }

    private fun play(file: File, url: String) {
        // A non-Activity context, or one already collected, means nothing is shown.
        var activity = latestContextWeak?.get() as? Activity
        if (activity == null) {
            return
        }
        var group = activity.window.decorView.findViewById(android.R.id.content) as ViewGroup
        // Only one overlay exists at a time: a view already carrying the tag is removed before the
        // new one is added.
        val old = group.findViewWithTag<View>(VAP_VIEW_TAG)
        if (old != null) {
            group.removeView(old)
        }
        var avPlay = AnimView(activity).also {
            it.tag = VAP_VIEW_TAG
            it.isClickable = false
            // A URL such as ".../gift_fit" is fitted inside the screen; any other URL is cropped
            // to fill it.
            if (url.endsWith("_fit")) {
                it.scaleType = ScaleType.FIT_CENTER
            } else {
                it.scaleType = ScaleType.CENTER_CROP
            }
            // -1 is MATCH_PARENT, so the view covers the whole content area.
            group.addView(it, -1, -1)
        }
        avPlay.startPlay(file)
        avPlay.setAnimListener(object : IAnimListener {
            override fun onVideoStart() { }
            override fun onVideoRender(frameIndex: Int, config: AnimConfig?) { }
            // Completion can arrive off the UI thread, as the thread log shows, so removal is
            // posted to the UI thread.
            override fun onVideoComplete() {
                Log.d(TAG, "VideoComplete:${Thread.currentThread()}")
                val activity = avPlay.context as? Activity
                activity?.runOnUiThread {
                    avPlay.removeFromSuperview()
                }
            }
            override fun onVideoDestroy() { }
            override fun onFailed(errorType: Int, errorMsg: String?) { }
        })
    }

    private fun downloadFile(url: String) : Observable<File>{
        // An empty stream gives download's subscriber no item, so nothing plays and no error is
        // logged.
        if (downloadingUrls.contains(url)) {
            Log.w(TAG, "url is downloading:${url}")
            return Observable.empty()
        }
        // Sixteen digest bytes become 32 hex characters, plus ".mp4".
        val key = buildCacheKey(url) + ".mp4"
        val file = File(cacheDir(), key)
        // A cache hit is emitted at once and never checked again against the server.
        if (file.exists()) {
            return Observable.create { emitter ->
                emitter.onNext(file)
                emitter.onComplete()
            }
        }
        // add returns false if another thread registered the URL after the contains check, so only
        // one caller goes on to fetch.
        if (!downloadingUrls.add(url)) {
            return Observable.empty()
        }
        // doOnNext frees the URL once the file exists, and the complete and dispose hooks cover
        // the runs that emit nothing.
        return downloadObservable(url, file)
                .doOnNext { file ->
                    Log.w(TAG, "url is finish download:${file}")
                    downloadingUrls.remove(url)
                }
                .doOnError { error ->
                    Log.w(TAG, "url is download error:${url}, $error")
                    downloadingUrls.remove(url)
                }
                .doOnComplete { downloadingUrls.remove(url) }
                .doOnDispose { downloadingUrls.remove(url) }
    }

    private fun downloadObservable(url: String, targetFile: File): Observable<File> {
        return Observable.create<File> { emitter ->
            val request: Request = Request.Builder().url(url).build()
            // Each call builds its own client with a 3-second connect timeout.
            val client = OkHttpClient().newBuilder().connectTimeout(3, TimeUnit.SECONDS).build()
            val response = try {
                client.newCall(request).execute()
            } catch (e: Exception) {
                Log.i(TAG, "download error:${e.message}")
                // A network failure ends the stream without an item instead of an error, so the
                // subscriber's error branch never sees it.
                emitter.onComplete()
                return@create
            }
            // A successful response with a body is written to the file. A null body emits
            // nothing.
            if (!response.isSuccessful) {
                response.body()?.close()
                emitter.onComplete()
                return@create
            }
            response.body()?.source()?.let { bufferedSource ->
                // 输出到文件
                val tempFile = File(targetFile.path + ".tmp")
                try {
                    Okio.buffer(Okio.sink(tempFile)).use { bufferedSink ->
                        // 把网络流的数据写到文件
                        bufferedSink.writeAll(bufferedSource)
                    }
                    // 关闭流
                } catch (e: Exception) {
                    tempFile.delete()
                    // A throw inside create reaches the stream as onError, and doOnError then
                    // frees the URL.
                    throw e
                }
                // If the rename fails, nothing is emitted and the stream just completes.
                if (tempFile.renameTo(targetFile)) {
                    emitter.onNext(targetFile)
                }
            }
            Log.i(TAG, "download done:${response.code()}")
            emitter.onComplete()
        }
    }

    private fun buildCacheKey(str: String): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(str.toByteArray(Charset.forName("UTF-8")))
        var result = ""
        // Each byte is printed as two lowercase hex digits, treated as unsigned: 10 gives "0a" and
        // -1 gives "ff".
        for (b in md.digest()) {
            result += String.format("%02x", b)
        }
        return result
    }
    private fun cacheDir() : File {
        // Files live in a "blow" subfolder of the disk cache chosen below.
        val file = File(getDiskCacheDir(BBApplication.instance), "blow")
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }
    private fun getDiskCacheDir(context: Context): String {
        // The external cache is used when storage is mounted or cannot be removed; otherwise the
        // internal cache is used.
        val cachePath: String = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
        return cachePath
    }
}
