/*
 * Classifies a MIME type by its top-level prefix; null input returns false for every check.
 */
package com.quadabex.fellow.util

object MimeType {
    fun isImage(mimeType: String?) = mimeType?.startsWith("image") ?: false

    fun isVideo(mimeType: String?) = mimeType?.startsWith("video") ?: false

    fun isAudio(mimeType: String?) = mimeType?.startsWith("audio") ?: false
}
