/*
 * Reads the device's audio files from MediaStore into Song objects, and saves a media file's
 * embedded album art as a cached image file. getAudioList keeps only tracks of 30 seconds or
 * longer, sorted by title key. extractThumbnail decodes the art only when the cache file for that
 * source path does not exist yet, so repeat calls reuse it.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.provider.MediaStore
import com.quadabex.fellow.ext.encodeIds
import com.quadabex.fellow.model.Song
import java.io.File
import kotlin.math.ceil

object MediaUtil {

    fun getAudioList(context: Context): ArrayList<Song> {
        val result = ArrayList<Song>()

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID
        )
        // The duration column is in milliseconds, so 30000 keeps tracks of 30 seconds or longer.
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.DURATION} >= 30000",
            null,
            MediaStore.Audio.Media.TITLE_KEY
        )

        // The !! throws if the query returns a null cursor.
        val idColumn = cursor!!.getColumnIndex(MediaStore.Audio.Media._ID)
        val titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
        val searchColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
        val durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        val resColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        val picName = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)

        // On an empty result, moveToNext is never called and the list comes back empty.
        while (cursor.count > 0 && cursor.moveToNext()) {

            // Null text columns become empty strings. Duration is rounded up to whole seconds, so
            // 30001 ms becomes 31.
            val songObj = Song(
                cursor.getLong(idColumn).encodeIds("song"),
                cursor.getString(titleColumn) ?: "",
                cursor.getString(searchColumn) ?: "",
                ceil(cursor.getInt(durationColumn) / 1000.0f).toInt(),
                cursor.getString(resColumn) ?: "",
                "",
                ""
            )
            result.add(songObj)

        }
        cursor.close()
        return result
    }

    fun extractThumbnail(context: Context, src: String): File {


        // The cache file name comes from the source path's hashCode, so the same path always maps
        // to the same file.
        val file = FileUtil.getWriteCacheFile(
            context,
            src.hashCode().toString(),
            Environment.DIRECTORY_PICTURES
        )
        if (!file.exists()) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(src)
                // The !! throws NullPointerException when the file has no embedded picture. The
                // exception reaches the caller after finally releases the retriever.
                val art = mmr.embeddedPicture!!
                val bmp = BitmapFactory.decodeByteArray(art, 0, art.size)
                FileUtil.saveBitmapToFile(bmp, file)
            } finally {
                mmr.release()
            }


        }

        return file
    }


}
