package com.quadabex.fellow.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

object ThumbnailUtils {

    /**
     * A full-size frame from the start of the video at path, or null when none can be read.
     */
    @JvmStatic
    fun getVideoThumbnail(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}
