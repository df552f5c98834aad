/*
 * Downloads a song's src with OkHttp on a background thread into a temporary file, then renames
 * that file to the song's final file. Start, progress, completion and errors are reported through
 * callbacks. onStart runs synchronously on the caller's thread. Every other callback and every
 * change to downloadInfoMap is posted to the main looper, so they run there in the order they were
 * posted.
 */
package com.quadabex.fellow.ui.live.music

import android.os.Handler
import android.os.Looper
import com.quadabex.fellow.model.DownloadInfo
import com.quadabex.fellow.model.Song
import java.io.FileOutputStream
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * downloadInfoMap holds progress per song id only while a download runs. It is written on the
 * main thread.
 */
object MusicDownloadManager {
    val downloadInfoMap = HashMap<String, DownloadInfo>()
    private val mHandler = Handler(Looper.getMainLooper())

    fun downloadMusic(
        song: Song,
        onStart: (() -> Unit),
        onDownloading: ((DownloadInfo) -> Unit),
        onEnd: () -> Unit,
        onError: (String) -> Unit
    ) {
        onStart()
        val writeFile = song.tempWriteFile
        // 初始化线程池
        val pool = Executors.newCachedThreadPool()
        pool.execute {
            // 网络请求		Call					，用于执行现在的网络请求任务
            val client = OkHttpClient.Builder().build()
            val call = client.newCall(Request.Builder().url(song.src).get().build())
            //子线程网络请求下载	文件到本地
            val response = try {
                call.execute()
            } catch (e: Exception) {
                mHandler.post { onError(e.message ?: "未知异常") }
                return@execute
            }
            val b = response.body()
            if (b == null) {
                mHandler.post { onError("网络异常") }
            } else {
                var fos: FileOutputStream? = null
                try {
                    val stream = b.byteStream()
                    //文件总大小
                    val totalSize = b.contentLength()
                    fos = FileOutputStream(writeFile)
                    //每次读取数据的字节数组
                    val b = ByteArray(1024)
                    var len: Int
                    //总共已读	字节数
                    var totalCount = 0
                    while ((stream.read(b).also { len = it }) != -1) {
                        fos.write(b, 0, len)
                        totalCount += len
                        //将每次下载的	字节、总大小	封装成对象
                        val info = DownloadInfo(song.id, totalCount, totalSize.toInt())
                        // One DownloadInfo is posted per read of up to 1024 bytes, so a 10 KB file
                        // produces at least 10 progress callbacks.
                        mHandler.post { downloadInfoMap[song.id] = info; onDownloading(info) }
                    }
                    fos.flush()
                    stream.close()
                    fos.close()
                    mHandler.post { downloadInfoMap.remove(song.id) }
                    // Writing to the temporary file and renaming only after a full read keeps a
                    // partial download out of song.writeFile when reading fails.
                    writeFile.renameTo(song.writeFile)
                    mHandler.post { onEnd() }
                } catch (e: Exception) {
                    runCatching { fos?.close() }
                    // This b is the response body, because the buffer also named b is scoped to
                    // the try block.
                    b.close()
                    mHandler.post { downloadInfoMap.remove(song.id); onError(e.message ?: "未知异常") }
                }
            }
        }
    }
}
