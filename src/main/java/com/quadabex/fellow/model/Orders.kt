/*
 * Converts a picked media item into an Attachment, taking its type from the MIME type.
 */
package com.quadabex.fellow.model

import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.util.MimeType

fun LocalMedia.toAttachment(): Attachment {
    val type = when {
        MimeType.isImage(mimeType) -> Attachment.IMAGE
        MimeType.isVideo(mimeType) -> Attachment.VIDEO
        MimeType.isAudio(mimeType) -> Attachment.AUDIO
        else -> 0
    }
    // Integer division truncates, so 2500 becomes 2; only images use the compressed path as url,
    // and unmatched types get type 0.
    return Attachment(
        width = width,
        height = height,
        duration = duration.toInt() / 1000,
        raw_url = path,
        url = if (type == Attachment.IMAGE) compressPath else realPath,
        path = path,
        media_type = type
    )
}
