package com.quadabex.fellow.util

import java.net.URLDecoder

object StringUtils {

    /**
     * Decodes a URL-encoded (UTF-8) string; a string that can't be decoded is returned as is.
     */
    @JvmStatic
    fun toURLDecoded(text: String): String {
        return try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
    }
}
