/*
 * Uploads media and raw bytes to an Alibaba OSS bucket with temporary STS credentials, then turns
 * the server's callback reply into an attachment id. init must run before any upload: it stores
 * the token and builds the shared client from the token's key id, secret, security token and
 * endpoint. Both putObject overloads read the bucket from that token and send through that client.
 * uploadAttachment picks a directory and callback variables by media kind, uploads a thumbnail
 * first for videos, and returns the id parsed from the callback JSON.
 */
package com.quadabex.fellow.util

import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.model.AliosToken
import com.quadabex.fellow.model.Attachment
import org.json.JSONObject

object OSSUtil {

    /**
     * Null until init runs; each later init replaces it.
     */
    private var client: OSSClient? = null
    /**
     * Holds the bucket, the image, video and sound directories, and the callback URL and body used
     * by every upload.
     */
    var token: AliosToken? = null

    /**
     * Calling this again with a fresh token swaps both the stored token and the client, so later
     * uploads use the new credentials.
     */
    fun init(token: AliosToken) {
        OSSUtil.token = token
        client = getOSSClient(token)
    }

    private fun getOSSClient(token: AliosToken): OSSClient {

        val credentialProvider =
            OSSStsTokenCredentialProvider(token.AccessKeyId, token.AccessKeySecret, token.SecurityToken)
        return OSSClient(BBApplication.getInstance(), token.end_point, credentialProvider)
    }

    /**
     * Uploads the file at uploadFilePath under objectKey. Each callback map is attached only when
     * it is not null.
     */
    fun putObject(
        objectKey: String,
        uploadFilePath: String,
        callbackParams: Map<String, String>? = null,
        callbackVars: Map<String, String>? = null
    ): PutObjectResult {
        // A missing token throws here, before the client is touched.
        val currentToken = token ?: throw RuntimeException("token not init")
        val bucketName = currentToken.bucket
        val put = PutObjectRequest(bucketName, objectKey, uploadFilePath)
        callbackParams?.let {
            put.callbackParam = it
        }
        callbackVars?.let {
            put.callbackVars = it
        }
        return client!!.putObject(put)
    }

    /**
     * Same flow as the file overload, but it sends bytes from memory; uploadAttachment uses it for
     * video thumbnails.
     */
    fun putObject(
        objectKey: String,
        uploadData: ByteArray,
        callbackParams: Map<String, String>? = null,
        callbackVars: Map<String, String>? = null
    ): PutObjectResult {
        val currentToken = token ?: throw RuntimeException("client not init")
        val bucketName = currentToken.bucket
        val put = PutObjectRequest(bucketName, objectKey, uploadData)
        callbackParams?.let {
            put.callbackParam = it
        }
        callbackVars?.let {
            put.callbackVars = it
        }
        return client!!.putObject(put)
    }

    private fun getFileSuffix(media: Attachment): String {

        // A dot counts only if it comes after the last slash. For "/a.b/file", the dot index 2 is
        // below the slash index 4, so the result is -1. A null path also gives -1.
        val lastIndexDot = media.path?.let { p -> p.lastIndexOf(".").takeIf { it > p.lastIndexOf("/") } } ?: -1

        return if (lastIndexDot == -1) {
            // With no usable extension, a default follows the media kind, checked in the order
            // video, audio, then image; any other kind gets "".
            when {
                media.isVideo -> ".mp4"
                media.isAudio -> ".mp3"
                media.isImage -> ".jpg"
                else -> ""
            }
        } else {
            // The suffix keeps the dot, so "/sdcard/clip.mov" yields ".mov".
            media.path!!.substring(lastIndexDot)
        }
    }

    /**
     * Returns the server-assigned id. index is sent as x:order.
     */
    fun uploadAttachment(media: Attachment, index: Int = 0): String {
        val currentToken = token ?: throw RuntimeException("token not init")

        // Every typed upload sends the same callbackUrl and callbackBody taken from the token.
        val callbackParams = hashMapOf(Pair("callbackUrl", currentToken.callback.url)).also {
            it["callbackBody"] = currentToken.callback.body
        }
        // An attachment that already has a non-empty id is returned as is, with no upload. A token
        // is still required because of the check above.
        if (media.id?.isNotEmpty() == true) {
            return media.id!!
        }
        if (media.path == null) {
            throw RuntimeException("上传失败")
        }
        val fileSuffix = getFileSuffix(media)
        // Branches are tried as image, then video, then audio, so the first matching flag decides
        // the directory.
        val result = when {
            media.isImage -> {
                // Images send placeholder thumbnail, size and duration values, so all kinds pass
                // the same set of variables.
                val callbackVars =
                    hashMapOf(Pair("x:order", index.toString())).also {
                        it["x:thumbnail"] = ""
                        it["x:video_width"] = "0"
                        it["x:video_height"] = "0"
                        it["x:duration"] = "0"
                    }
                // The key is directory + "/" + current milliseconds + suffix, e.g. image_dir "img"
                // with ".png" gives "img/<millis>.png".
                val objectName = currentToken.image_dir + "/" + System.currentTimeMillis() + fileSuffix
                putObject(objectName, media.path!!, callbackParams, callbackVars)
            }
            media.isVideo -> {
                val bitmap = ThumbnailUtils.getVideoThumbnail(media.path!!)

                // The thumbnail key is always built and sent in x:thumbnail.
                val thumbnail = currentToken.image_dir + "/" + System.currentTimeMillis() + ".jpg"
                bitmap?.let {
                    // Uploaded with no callback maps. Its result is not checked.
                    putObject(thumbnail, BitmapUtils.bitmap2byteArray(it))
                }
                val objectName = currentToken.video_dir + "/" + System.currentTimeMillis() + fileSuffix
                val callbackVars = hashMapOf(Pair("x:order", index.toString())).also {
                    it["x:thumbnail"] = thumbnail
                    // Width and height come from the thumbnail frame, or default to 300 when no
                    // frame was produced.
                    it["x:video_width"] = (bitmap?.width ?: 300).toString()
                    it["x:video_height"] = (bitmap?.height ?: 300).toString()
                    it["x:duration"] = (media.duration ?: 0).toString()
                }
                putObject(objectName, media.path!!, callbackParams, callbackVars)
            }
            media.isAudio -> {
                val objectName = currentToken.sound_dir + "/" + System.currentTimeMillis() + fileSuffix
                val callbackVars = hashMapOf(Pair("x:order", index.toString())).also {
                    it["x:thumbnail"] = ""
                    it["x:video_width"] = "0"
                    it["x:video_height"] = "0"
                    it["x:duration"] = (media.duration ?: 0).toString()
                }
                putObject(objectName, media.path!!, callbackParams, callbackVars)
            }
            else -> throw RuntimeException("上传失败，未知类型")
        }
        // Only a 200 status is parsed. The callback body must be JSON whose code is 0 and whose
        // data object carries an id. A non-zero code throws with the server's message. A missing
        // data object makes the !! throw NullPointerException.
        return if (result.statusCode == 200) {
            val responseData = result.serverCallbackReturnBody
            val json = JSONObject(responseData)
            if (json.optInt("code") == 0) {
                json.optJSONObject("data")!!.optString("id")
            } else {
                throw RuntimeException(json.optString("message"))
            }
        } else {
            throw RuntimeException("图片上传失败")
        }
    }
}
