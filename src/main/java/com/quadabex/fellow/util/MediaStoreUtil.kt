/*
 * Asks the system media scanner to index one file under the given MIME type, so that it shows up
 * in MediaStore queries. No completion callback is passed.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

object MediaStoreUtil {

    fun updateLocalMedia(context: Context, file: File, mimeType: String) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf(mimeType),
            null
        )
    }
}
