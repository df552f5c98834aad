package com.quadabex.fellow.util

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.InputStream

object DownloadUtil {

    private val client by lazy { OkHttpClient() }

    /**
     * Starts a blocking GET (call it off the main thread) and returns the body stream; the caller
     * reads and closes it. A
     * missing url or a failed answer throws IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(url: String?): InputStream {
        if (url.isNullOrEmpty()) throw IOException("no url to download")
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            response.close()
            throw IOException("download failed: ${response.code()} $url")
        }
        return body.byteStream()
    }
}
