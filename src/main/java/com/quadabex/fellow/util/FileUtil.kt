/*
 * Collects file helpers for suffix extraction, existence and size checks, deletion, saving bitmaps
 * as JPEG, paths in the app cache and public Downloads folders, saving a downloaded chat
 * attachment and computing an MD5 hex string. The methods keep no state and do not depend on each
 * other. The upload-cache helpers share the upload_caches folder under the app cache directory.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import com.netease.nimlib.sdk.msg.attachment.FileAttachment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

object FileUtil {
    const val TAG = "FileUtil"
    fun getFileSuffix(fileName: String): String {
        // Without a dot, lastIndexOf gives -1, so the whole name is returned; "a.tar.gz" yields
        // "gz".
        val dot = fileName.lastIndexOf(".") + 1
        return fileName.substring(dot, fileName.length)
    }

    fun getFileSuffix(fileName: String, defaultSuffix: String): String {
        var suffix = defaultSuffix
        val dot = fileName.lastIndexOf(".")
        // Only a name with no dot gets the default; a name ending in a dot still returns an empty
        // suffix.
        if (dot == -1) return suffix
        return fileName.substring(dot + 1, fileName.length)
    }

    fun deleteFile(file: File): Boolean {
        return if (file.exists()) {
            val result = file.delete()
            Log.w(TAG, file.name + "删除结果：" + result)
            result
        } else {
            Log.w(TAG, "文件删除失败：文件不存在！")
            false
        }
    }

    fun sdCardMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        // Throws if the file has no parent path, as with a bare relative name.
        val parent = file.parentFile!!
        if (!parent.exists()) {
            parent.mkdirs()
        }
        val fos = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
    }

    fun getFileSize(file: File): Long {
        // Returns -1 for a directory or a missing path, unlike the String overload below, which
        // reports 0 for a missing file.
        if (file.isFile) return file.length()
        return -1
    }

    fun getFileSize(path: String): Long = File(path).length()

    fun fileExists(path: String): Boolean = File(path).exists()

    fun clearUploadCache(context: Context) {
        // Deletes the cache folder itself along with its contents; createUploadCacheFile recreates
        // the folder on demand.
        uploadCacheDir(context).deleteRecursively()
    }

    fun uploadCacheDir(context: Context): File {
        return File(context.cacheDir, "upload_caches/")
    }

    fun createUploadCacheFile(context: Context, fileName: String): File {
        val tmp = File(context.cacheDir, "upload_caches/" + fileName)
        // Only the parent folder is created; the returned file does not exist yet.
        val parent = tmp.parentFile!!
        if (!parent.exists()) {
            parent.mkdirs()
        }
        return tmp
    }

    @Throws(IOException::class)
    fun saveBitmapWithQuality(file: File, bitmap: Bitmap, quality: Int) {
        val fos = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        fos.close()
    }

    @Throws(IOException::class)
    fun saveFileAttachment(attachment: FileAttachment): File {
        // The name is the current time in milliseconds plus the attachment's extension, so two
        // saves in the same millisecond target one file.
        val tmp = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis().toString() + "." + attachment.extension)
        val input = DownloadUtil.downloadFile(attachment.url)
        try {
            FileOutputStream(tmp).use { output ->
                val bytes = ByteArray(1024)
                var len: Int
                while (input.read(bytes).also { len = it } != -1) {
                    output.write(bytes, 0, len)
                }
            }
        } finally {
            // The download stream is closed even if writing fails, and the output stream is closed
            // by use.
            input.close()
        }
        return tmp
    }

    fun getWriteFile(filename: String): File {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)
    }

    fun getWriteCacheFile(context: Context, fileName: String, type: String): File {
        return File(context.getExternalFilesDir(type), fileName)
    }

    /**
     * 获取单个文件的MD5值！
     */
    fun getFileMD5(file: File): String? {
        if (!file.isFile) {
            return null
        }
        val digest: MessageDigest
        val `in`: FileInputStream
        val buffer = ByteArray(1024)
        var len: Int
        try {
            digest = MessageDigest.getInstance("md5")
            `in` = FileInputStream(file)
            while (`in`.read(buffer, 0, 1024).also { len = it } != -1) {
                digest.update(buffer, 0, len)
            }
            `in`.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including a missing MD5 provider or a read error, returns null instead
            // of throwing.
            return null
        }
        return bytesToHexString(digest.digest())
    }

    /**
     * 将字节数组转换为十六进制的字符串
     */
    private fun bytesToHexString(src: ByteArray?): String? {
        val stringBuilder = StringBuilder("")
        if (src == null || src.isEmpty()) {
            return null
        }
        for (i in src.indices) {
            // Masking maps a signed byte to 0..255. A single hex digit is zero-padded, so 10
            // becomes "0a", and the 16-byte digest gives 32 lowercase characters.
            val v = src[i].toInt() and 0xFF
            val hv = Integer.toHexString(v)
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
        }
        return stringBuilder.toString()
    }
}
