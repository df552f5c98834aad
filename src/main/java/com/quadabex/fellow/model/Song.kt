/*
 * Describes a playable track. It formats the track length as mm:ss, picks the artist label to
 * show, and maps a remote source to a cached local file. It is Parcelable, and createFromParcel
 * reads the fields in the order writeToParcel writes them.
 */
package com.quadabex.fellow.model

import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.util.FileUtil
import java.io.File

data class Song(
    var id: String,             // 歌曲id
    var name: String,           // 歌曲名
    var artist: String,         // 歌手名
    var length: Int,            // 播放长度，单位：秒
    var src: String,            // 音频文件链接
    var cover: String?,         // 音频封面图片链接
    var share_user: String?,    // 分享人昵称
) : Parcelable {

    /**
     * Example: a length of 125 gives minute 2 and second 5, so the result is 02:05.
     */
    fun formatDuration(): String {
        val minute = length.div(60)
        val second = length.rem(60)
        return String.format("%02d:%02d", minute, second)
    }

    val writeFile: File get() {
        // The extension runs from the last dot onward, so src needs a dot, or substring(-1)
        // throws. For example, id 7 with src ending in .mp3 gives 7.mp3 in the music cache
        // directory.
        val sub = src.substring(src.lastIndexOf("."))
        val name = "${id}$sub"
        return FileUtil.getWriteCacheFile(BBApplication.instance, name, Environment.DIRECTORY_MUSIC)
    }

    /**
     * Uses the same name with .tmp appended, but the file comes from FileUtil.getWriteFile instead
     * of the music cache directory.
     */
    val tempWriteFile: File get() {
        val sub = src.substring(src.lastIndexOf("."))
        val name = "${id}$sub.tmp"
        return FileUtil.getWriteFile(name)
    }

    /**
     * A non-empty share_user takes precedence. After that, an empty artist or the literal
     * <unknown> falls back to 未知歌手.
     */
    fun artist(): String {
        return when {
            !share_user.isNullOrEmpty() -> "${share_user}分享"
            artist.isNullOrEmpty() -> "未知歌手"
            artist == "<unknown>" -> "未知歌手"
            else -> artist
        }
    }

    /**
     * A src starting with http maps to writeFile's path. Any other src is taken as already local
     * and returned unchanged.
     */
    val localPath: String get() {
        var path =
            if (src.startsWith("http")) {
                writeFile.absolutePath
            } else {
                src
            }
        return path
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Song?> =
            object : Parcelable.Creator<Song?> {
                override fun createFromParcel(parcel: Parcel): Song? {
                    return Song(
                        id = parcel.readString()!!,
                        name = parcel.readString()!!,
                        artist = parcel.readString()!!,
                        length = parcel.readInt(),
                        src = parcel.readString()!!,
                        cover = parcel.readString(),
                        share_user = parcel.readString(),
                    )
                }

                override fun newArray(size: Int): Array<Song?>? {
                    return arrayOfNulls(size)
                }
            }
    }
    override fun describeContents(): Int {
        return 0
    }

    /**
     * cover and share_user may be null. createFromParcel reads them without !!, so null survives
     * the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(artist)
        dest.writeInt(length)
        dest.writeString(src)
        dest.writeString(cover)
        dest.writeString(share_user)
    }
}
