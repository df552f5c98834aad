/*
 * Downloads an animation video by URL into a disk cache and plays it in a full-size AnimView,
 * filling its image and text slots from a map keyed by resource tag. play installs the slot
 * fetchers, cancels any earlier download, resolves the file on an IO thread within 10 seconds and
 * calls playFile on the main thread. clear cancels the download and stops playback. Cached files
 * are named by the URL's MD5 and written through a .tmp file that is renamed only after a full
 * write, so an existing file counts as complete. The callback hears about playback start,
 * completion, and download or start errors.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.inter.IFetchResource
import com.tencent.qgame.animplayer.mix.Resource
import com.tencent.qgame.animplayer.util.ScaleType
import com.quadabex.fellow.BBApplication
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Okio

class VAPEffectView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val TAG = "VAP"

    private val vapView = AnimView(context)

    var callback: VAPCallback? = null

    private var downloadDisposable: Disposable? = null

    init {
        isClickable = false
        vapView.isClickable = false
        addView(vapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun play(url: String, maps: Map<String, String>? = null) {
        Log.i(TAG, "download:$url")
        vapView.setFetchResource(object : IFetchResource {
            override fun releaseResource(resources: MutableList<Resource>) {
            }

            override fun fetchImage(resource: Resource,
                result: (Bitmap?) -> Unit) {
                // Each tag's map value is an image URL; a missing or empty one answers null at
                // once, as does a failed load.
                var s = maps?.get(resource.tag)
                if (!s.isNullOrEmpty()) {
                    Glide.with(context).asBitmap().addListener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            result.invoke(null)
                            return false
                        }

                        // Returning true marks the bitmap as handled by this listener, which has
                        // already passed it to result; the future from submit() is not kept.
                        override fun onResourceReady(resource: Bitmap?, model:
                        Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            result.invoke(resource)
                            return true
                        }

                    }).load(s).submit()
                } else {
                    result.invoke(null)
                }
            }

            override fun fetchText(resource: Resource,
                result: (String?) -> Unit) {
                // Text slots take the map value directly, or null when the tag is absent.
                result.invoke(maps?.get(resource.tag))
            }
        })
        // Disposing the earlier download means only the latest URL reaches playFile; a video
        // already playing is not stopped here.
        this.downloadDisposable?.dispose()
        // The 10 second timeout covers cache lookup and download together; a timeout, HTTP or IO
        // error goes to onVAPError through the second subscribe handler.
        this.downloadDisposable = Observable.just(url)
                .subscribeOn(Schedulers.io())
                .flatMap { url: String ->
                    downloadFile(url)
                }
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    Log.i(TAG, "download finish:$file")

                    // Exceptions thrown while starting playback are reported to the callback
                    // instead of escaping the subscriber.
                    try {
                        this.playFile(file, url)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback?.onVAPError(e)
                    }

                }) { e ->
                    callback?.onVAPError(e)
                    Log.i(TAG, "download error:$e")

                }
    }

    /**
     * The callback and the fetchers set by play stay in place, so play can be called again after
     * clear.
     */
    fun clear() {
        this.downloadDisposable?.dispose()
        this.downloadDisposable = null
        this.vapView.stopPlay()
    }

    private fun playFile(file: File, filePath: String, loop: Int = 1) {
        // onVAPPlaying fires before startPlay; failures later reported to onFailed are only logged
        // and never reach the callback.
        callback?.onVAPPlaying()
        // filePath is the source URL. One ending in _fit, such as .../gift_fit, letterboxes with
        // FIT_CENTER; anything else, such as .../gift.mp4, fills with CENTER_CROP.
        if (filePath.endsWith("_fit")) {
            vapView.setScaleType(ScaleType.FIT_CENTER)
        } else {
            vapView.setScaleType(ScaleType.CENTER_CROP)
        }
        vapView.startPlay(file)
        vapView.setLoop(loop)
        vapView.setAnimListener(object : IAnimListener {
            override fun onFailed(errorType: Int,
                errorMsg: String?) {
                Log.e(TAG, "playFailed: ${errorType} ${errorMsg}")
            }

            override fun onVideoComplete() {
                // Completion may arrive off the main thread, as the log below records; post
                // delivers onVAPFinished through the view's UI queue.
                vapView.post {
                    callback?.onVAPFinished()
                }
                Log.d(TAG, "VideoComplete:${Thread.currentThread()}")
            }

            override fun onVideoDestroy() {
            }

            override fun onVideoRender(frameIndex: Int,
                config: AnimConfig?) {
            }

            override fun onVideoStart() {
            }
        })
    }

    private fun downloadFile(url: String): ObservableSource<File> {
        // The same URL always maps to the same file, and a hit emits it without any network work.
        val targetFile = File(this.cacheDir(), buildCacheKey(url) + ".mp4")
        return if (targetFile.exists()) {
            Observable.create { emitter: ObservableEmitter<File> ->
                emitter.onNext(targetFile)
                emitter.onComplete()
            }
        } else {
            downloadObservable(url, targetFile)
                    .doOnNext { f: File? -> Log.w(TAG, "url is finish download:$f") }
                    .doOnError { e: Throwable ->
                        Log.w(TAG, "url is download error:$url, $e") }
        }
    }

    private fun downloadObservable(url: String,
        targetFile: File): Observable<File> {
        // Runs on the IO thread chosen in play; a fresh client with a 3 second connect timeout is
        // built for each download.
        return Observable.create { emitter ->
            val request = Request.Builder().url(url).build()
            val okHttpClient = OkHttpClient().newBuilder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                // If play or clear disposed the stream while execute blocked, the response is
                // closed and nothing is emitted.
                if (emitter.isDisposed) {
                    response.close()
                    return@create
                }
                // A non-2xx reply fails with a message such as HTTP 404 and writes nothing.
                if (!response.isSuccessful) {
                    response.close()
                    emitter.tryOnError(IOException("HTTP ${response.code()}"))
                    return@create
                }
                val responseBody = response.body()
                if (responseBody != null) {
                    val source = responseBody.source()
                    if (source != null) {
                        // Writing to targetFile.tmp and then renaming keeps partial data away from
                        // the cache path that downloadFile checks.
                        val tmpFile = File(targetFile.path + ".tmp")
                        try {
                            val bufferedSink = Okio.buffer(Okio.sink(tmpFile))
                            try {
                                bufferedSink.writeAll(source)
                            } finally {
                                bufferedSink.close()
                            }
                            if (!tmpFile.renameTo(targetFile)) throw IOException("rename failed")
                            emitter.onNext(targetFile)
                            Log.i(TAG, "download done:${response.code()}")
                            emitter.onComplete()
                            return@create
                        } catch (e: Exception) {
                            tmpFile.delete()
                            emitter.tryOnError(e)
                            return@create
                        } finally {
                            response.close()
                        }

                    }
                }
                // A missing body completes the stream without a file. Neither handler in play then
                // runs.
                response.close()
                emitter.onComplete()
            } catch (e: Exception) {
                Log.i(TAG, "download error:${e.message}")
                emitter.tryOnError(e)
            }
        }
    }

    /**
     * Hex-encodes the MD5 of the UTF-8 URL: 16 digest bytes give 32 lowercase characters. %02x
     * prints a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a.
     */
    private fun buildCacheKey(str: String): String {
        val instance = MessageDigest.getInstance("MD5")
        val bytes = str.toByteArray(Charset.forName("UTF-8"))
        instance.update(bytes)
        var key = ""
        val digest = instance.digest()
        val size = digest.size
        for (i in 0 until size) {
            val b = digest[i]
            val hex = String.format("%02x", b)
            key += hex
        }
        return key
    }

    private fun cacheDir(): File {
        val cacheDir = File(getDiskCacheDir(BBApplication.instance), "vap")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    private fun getDiskCacheDir(context: Context): String {
        // Uses the external cache when storage is mounted or not removable, otherwise the app's
        // internal cache.
        return if ("mounted" == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) context.externalCacheDir!!.path else context.cacheDir.path
    }
}
