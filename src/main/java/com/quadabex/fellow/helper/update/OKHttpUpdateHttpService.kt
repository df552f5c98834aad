/*
 * Gives XUpdate its network layer on a single OkHttp client with 20-second connect and read
 * timeouts. asyncGet and asyncPost turn the params map into query parameters or a form body, then
 * share enqueue, which turns a non-2xx status into an IOException. download streams the body to
 * path/fileName while reporting progress. It keeps each running call in downloadCalls under its
 * url so cancelDownload can find it. OkHttp callbacks run on its worker threads, so every result
 * is posted through mainHandler.
 */
package com.quadabex.fellow.helper.update

import android.os.Handler
import android.os.Looper
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * XUpdate's network side over OkHttp: the version check (GET or form POST) and the apk download.
 * Every callback is delivered on the main thread.
 */
class OKHttpUpdateHttpService : IUpdateHttpService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Access is synchronized on the map itself because download, its OkHttp callbacks and
     * cancelDownload can run on different threads. A second download of the same url replaces the
     * first call's entry.
     */
    private val downloadCalls = HashMap<String, Call>()

    override fun asyncGet(url: String, params: Map<String, Any>?, callBack: IUpdateHttpService.Callback) {
        val httpUrl = HttpUrl.get(url).newBuilder().apply {
            // Each value goes through toString(), so 3 becomes "3". A null params map leaves the
            // url unchanged.
            params?.forEach { (key, value) -> addQueryParameter(key, value.toString()) }
        }.build()
        enqueue(Request.Builder().url(httpUrl).get().build(), callBack)
    }

    override fun asyncPost(url: String, params: Map<String, Any>?, callBack: IUpdateHttpService.Callback) {
        val body = FormBody.Builder().apply {
            params?.forEach { (key, value) -> add(key, value.toString()) }
        }.build()
        enqueue(Request.Builder().url(url).post(body).build(), callBack)
    }

    private fun enqueue(request: Request, callBack: IUpdateHttpService.Callback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callBack.onError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whatever happens. The body string is read here on the
                // worker thread before posting, because it can't be read once the response is
                // closed.
                response.use {
                    if (it.isSuccessful) {
                        val result = it.body()?.string().orEmpty()
                        mainHandler.post { callBack.onSuccess(result) }
                    } else {
                        val error = IOException("HTTP ${it.code()}")
                        mainHandler.post { callBack.onError(error) }
                    }
                }
            }
        })
    }

    override fun download(url: String, path: String, fileName: String, callback: IUpdateHttpService.DownloadCallback) {
        val call = client.newCall(Request.Builder().url(url).get().build())
        // The call is registered before it is enqueued, so a cancelDownload that comes right away
        // still finds it.
        synchronized(downloadCalls) { downloadCalls[url] = call }
        mainHandler.post { callback.onStart() }
        call.enqueue(object : Callback {
            // OkHttp also lands here when cancelDownload cancels the call before a response
            // arrives, so XUpdate sees a cancel as onError.
            override fun onFailure(call: Call, e: IOException) {
                synchronized(downloadCalls) { downloadCalls.remove(url) }
                mainHandler.post { callback.onError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = it.body()
                        if (!it.isSuccessful || body == null) throw IOException("HTTP ${it.code()}")
                        // contentLength is -1 when the server sends no length. In that case the
                        // total > 0 check fails and only onSuccess is reported, with no progress.
                        val total = body.contentLength()
                        val dir = File(path)
                        // If the directory can't be made, opening the output file throws and the
                        // catch reports onError.
                        if (!dir.exists()) dir.mkdirs()
                        val file = File(dir, fileName)
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var sum = 0L
                                var lastProgress = -1
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    output.write(buffer, 0, read)
                                    sum += read
                                    if (total > 0) {
                                        // Reports whole percents only, so the main thread is not
                                        // flooded with posts.
                                        val percent = (sum * 100 / total).toInt()
                                        // With total 1,000,000, reaching sum 504,000 gives percent
                                        // 50, which is posted once as 0.5. Later reads that still
                                        // give 50 post nothing.
                                        if (percent != lastProgress) {
                                            lastProgress = percent
                                            mainHandler.post { callback.onProgress(percent / 100f, total) }
                                        }
                                    }
                                }
                            }
                        }
                        // The entry is removed before onSuccess is posted, so a later
                        // cancelDownload for this url finds nothing and does nothing.
                        synchronized(downloadCalls) { downloadCalls.remove(url) }
                        mainHandler.post { callback.onSuccess(file) }
                    }
                } catch (e: Exception) {
                    // Reached for a failed status, a missing body, or any read or write error,
                    // including the failure of a call cancelled while its body is streaming.
                    synchronized(downloadCalls) { downloadCalls.remove(url) }
                    mainHandler.post { callback.onError(e) }
                }
            }
        })
    }

    override fun cancelDownload(url: String) {
        // remove returns the call or null, so an unknown or finished url is a no-op. cancel runs
        // after the lock is released.
        synchronized(downloadCalls) { downloadCalls.remove(url) }?.cancel()
    }
}
