// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: the background music
// hosts share. A song uploaded from a device (the audio file, its name, artist, length, md5 and
// cover) is kept and served back at its src; the shared list and the music search read what was
// uploaded, newest first.
package com.quadabex.fellow.stubserver

import java.util.Base64

internal class SharedSong(val id: String, val uploader: Account, val name: String, val artist: String, val length: Int,
                          val src: String, val cover: String?, val md5: String)

internal object Music {

    // Newest first.
    private val songs = ArrayList<SharedSong>()
    private var nextId = 1

    fun clear() = songs.clear()

    /** The app's Song JSON. */
    private fun view(song: SharedSong) = linkedMapOf(
        "id" to song.id, "name" to song.name, "artist" to song.artist, "length" to song.length,
        "src" to song.src, "cover" to song.cover, "share_user" to song.uploader.nickname,
    )

    /** A data-URI cover kept as a file this server serves; null for none. */
    private fun cover(id: String, value: String?): String? {
        if (value == null || !value.startsWith("data:") || !value.contains(";base64,")) return null
        val bytes = runCatching { Base64.getMimeDecoder().decode(value.substringAfter(";base64,")) }.getOrNull() ?: return null
        Store.media["music/$id.jpg"] = "image/jpeg" to bytes
        return StubServer.rootUrl + "media/music/$id.jpg"
    }

    fun register(s: StubServer) {
        s.route("POST", "room/upload_music/") { c ->
            val (fileName, bytes) = c.files["src"] ?: throw ApiError(400, CODE_BAD_PARAMS, "请选择音乐文件")
            if (bytes.isEmpty()) throw ApiError(400, CODE_BAD_PARAMS, "音乐文件为空")
            val md5 = c.str("md5").orEmpty()
            // The same file again is the song already shared.
            songs.firstOrNull { md5.isNotEmpty() && it.md5 == md5 }?.let { return@route view(it) }
            val id = "m" + nextId++
            val ext = fileName.substringAfterLast('.', "mp3").lowercase()
            Store.media["music/$id.$ext"] = "audio/mpeg" to bytes
            val song = SharedSong(
                id, c.me, c.str("name")?.trim()?.ifEmpty { null } ?: fileName.substringBeforeLast('.'), c.str("artist").orEmpty(),
                c.str("length")?.toIntOrNull() ?: 0, StubServer.rootUrl + "media/music/$id.$ext", cover(id, c.str("cover")), md5,
            )
            songs.add(0, song)
            view(song)
        }
        s.route("GET", "room/music/") { c -> StubServer.pageOf(songs, c.page()) { view(it) } }
        s.route("GET", "search/music/") { c ->
            val key = c.query["key"].orEmpty().trim()
            val found = if (key.isEmpty()) emptyList() else songs.filter { it.name.contains(key, true) || it.artist.contains(key, true) }
            StubServer.pageOf(found, c.page()) { view(it) }
        }
    }
}
