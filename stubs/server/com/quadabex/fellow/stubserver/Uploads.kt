// Stands in for the app's REST backend (api/BBApi.kt) and for the object storage it hands uploads
// to, which can't be had here: getAliosToken names this server as the storage end point; the storage
// SDK's PUT of a file lands here, the file is kept and served back under media/, and the answer to
// the PUT is what the backend's upload callback would answer: the new attachment's id, which the app
// then sends in place of the file (posts, reports, services).
package com.quadabex.fellow.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO

internal object Uploads {

    private val dirs = mapOf("image" to 1, "video" to 2, "audio" to 3, "sound" to 3)

    /** Attachment JSON by id, as the upload callback made it. */
    private val attachments = HashMap<String, Map<String, Any?>>()
    private var nextId = 1

    fun register(s: StubServer) {
        s.route("POST", "attachment/") {
            linkedMapOf(
                "AccessKeyId" to "local", "AccessKeySecret" to StubServer.newToken(),
                "Expiration" to "", "SecurityToken" to StubServer.newToken(),
                "image_dir" to "image", "video_dir" to "video", "audio_dir" to "audio", "sound_dir" to "sound",
                "bucket" to "oss", "end_point" to StubServer.rootUrl.removeSuffix("/"),
                "callback" to mapOf("url" to StubServer.rootUrl + "api/attachment/callback/", "body" to "object=\${object}"),
            )
        }
    }

    /**
     * The storage SDK's PUT of one object ("<dir>/<name>" in the bucket "oss", which it puts first in
     * the path for an IP end point): keeps the bytes as media and answers with the attachment the
     * callback variables describe.
     */
    fun answerPut(exchange: HttpExchange, path: String) {
        var etag = ""
        val (status, body) = try {
            if (exchange.requestMethod != "PUT") throw ApiError(405, 405, "请求方式错误")
            var key = path
            val type = dirs[key.substringBefore('/')] ?: throw ApiError(400, CODE_BAD_PARAMS, "上传失败，未知类型")
            val bytes = exchange.requestBody.readBytes()
            etag = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
            val vars = header(exchange, "x-oss-callback-var")
            val mime = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            val data = synchronized(Store) {
                // The app names files by the clock, so files put at once may share a name: the later
                // ones get a number, and each is kept.
                val dot = path.lastIndexOf('.').takeIf { it > path.lastIndexOf('/') } ?: path.length
                var n = 1
                while (Store.media.containsKey(key)) key = path.substring(0, dot) + "-" + (n++) + path.substring(dot)
                Store.media[key] = mime to bytes
                // Only an upload with a callback becomes an attachment (a video's thumbnail has none).
                if (header(exchange, "x-oss-callback") == null) null else attachment(key, type, bytes, vars ?: emptyMap())
            }
            200 to linkedMapOf("code" to 0, "message" to "", "data" to data)
        } catch (e: ApiError) {
            e.status to linkedMapOf("code" to e.code, "message" to e.message, "data" to null)
        }
        val bytes = StubServer.gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.set("ETag", "\"$etag\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun attachment(key: String, type: Int, bytes: ByteArray, vars: Map<String, String>): Map<String, Any?> {
        val url = StubServer.rootUrl + "media/" + key
        var width = vars["x:video_width"]?.toIntOrNull() ?: 0
        var height = vars["x:video_height"]?.toIntOrNull() ?: 0
        if (type == 1) {
            // Pictures send no size; it is read from the picture itself.
            val image = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }
            width = image?.width ?: 0
            height = image?.height ?: 0
        }
        val thumbnail = vars["x:thumbnail"]?.takeIf { it.isNotEmpty() }?.let { StubServer.rootUrl + "media/" + it }
        val id = "a" + (nextId++)
        val item = linkedMapOf<String, Any?>(
            "id" to id, "width" to width, "height" to height,
            "duration" to (vars["x:duration"]?.toIntOrNull() ?: 0),
            "url" to url, "raw_url" to url, "thumbnail" to (thumbnail ?: if (type == 1) url else null),
            "media_type" to type, "order" to (vars["x:order"]?.toIntOrNull() ?: 0),
        )
        attachments[id] = item
        return item
    }

    /** The attachments of [ids] (as the app sends them after uploading), in upload order. */
    fun attachments(ids: JsonElement?): List<Map<String, Any?>> {
        val array = ids?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        return array.map { id ->
            attachments[id.takeIf { it.isJsonPrimitive }?.asString] ?: throw ApiError(400, CODE_BAD_PARAMS, "附件不存在，请重新上传")
        }.sortedBy { it["order"] as Int }
    }

    /** A header the storage SDK sends as base64 JSON, decoded to its string values. */
    private fun header(exchange: HttpExchange, name: String): Map<String, String>? {
        val raw = exchange.requestHeaders.getFirst(name) ?: return null
        return try {
            JsonParser.parseString(String(Base64.getDecoder().decode(raw), Charsets.UTF_8)).asJsonObject
                .entrySet().associate { it.key to it.value.asString }
        } catch (e: Exception) {
            throw ApiError(400, CODE_BAD_PARAMS, "上传参数错误")
        }
    }
}
