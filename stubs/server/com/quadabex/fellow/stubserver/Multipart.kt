// Part of the stand-in for the app's REST backend (api/BBApi.kt): reads a multipart/form-data body
// (the music upload's), its text fields into the call's body and its files into the call's files.
package com.quadabex.fellow.stubserver

import com.google.gson.JsonObject

internal object Multipart {

    /** The fields of [bytes], a body of content [type]; each file goes into [files] by field name. */
    fun parse(bytes: ByteArray, type: String, files: MutableMap<String, Pair<String, ByteArray>>): JsonObject {
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        // ISO-8859-1 keeps every byte as one char, so the file bytes come back unchanged.
        val text = String(bytes, Charsets.ISO_8859_1)
        val body = JsonObject()
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (fileName != null) {
                files[name] = fileName to content
                body.addProperty(name, fileName)
            } else {
                body.addProperty(name, String(content, Charsets.UTF_8))
            }
        }
        return body
    }
}
