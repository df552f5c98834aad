package com.quadabex.fellow.model

import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.util.MimeType

fun LocalMedia.toAttachment(): Attachment {
    // Maps the MIME type to 1 for image, 2 for video, 3 for audio and 0 for anything else.
    val type = when {
        MimeType.isImage(mimeType) -> 1
        MimeType.isVideo(mimeType) -> 2
        MimeType.isAudio(mimeType) -> 3
        else -> 0
    }
    return Attachment(
        width = width,
        height = height,
        duration = duration.toInt() / 1000,
        raw_url = path,
        url = if (type == 1) compressPath else realPath,
        path = path,
        media_type = type
    )
}
