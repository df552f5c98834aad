/*
 * Backs a screen that lists local audio files, plays one preview at a time and uploads chosen
 * songs as multipart forms. `localMusicAction` fills the adapter with songs whose ids are not in
 * `set`, and `playMusic` toggles `audioPlayer` and redraws the adapter. `uploadMusicAsync` tracks
 * each upload in `uploadInfo` and reports start, progress, success and error to every registered
 * listener. A successful upload adds the id to `set` and persists it, so later loads filter that
 * song out. `adapter` and `audioPlayer` are lateinit and must be assigned before loading, playing
 * or clearing.
 */
package com.quadabex.fellow.ui.live.music

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.FileUtil
import com.quadabex.fellow.util.MediaUtil
import com.quadabex.fellow.util.ProgressBody
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class UploadMusicViewModel : BaseViewModel() {
    lateinit var adapter: UploadMusicActivity.SongAdapter
    var playMusic: Song? = null
    lateinit var audioPlayer: AudioPlayer

    var listeners: java.util.ArrayList<OnUploadMusicListener> = ArrayList()
    /**
     * Maps a song id to the fraction of bytes sent, from 0 to 1; an entry exists only while that
     * upload is in flight.
     */
    var uploadInfo: HashMap<String, Float> = HashMap()
    private val mainHandler = Handler(Looper.getMainLooper())

    // ids of songs that have already been uploaded
    var set = CacheManager.getUploadMusics()

    // loads local audio files, leaving out the ones already uploaded
    val localMusicAction = RequestAction<String, List<Song>>({ Observable.create(ObservableOnSubscribe<List<Song>> { emitter ->
        val list = MediaUtil.getAudioList(BBApplication.instance)
        val newList = ArrayList<Song>()
        for (music in list) {
            if (!set.contains(music.id)) {
                newList.add(music)
            }
        }
        // Emits a single filtered list; the stream is never completed here.
        emitter.onNext(newList)
    }).compose(RxSchedulers.ioMain())
            .doOnNext { adapter.replace(it) } }, disposable)

    // plays the song, or stops it if it is the one already playing
    fun playMusic(song: Song) {
        var tag: Song? = song
        // `playMusic` is null when nothing is playing, so the first tap on any song takes the else
        // branch.
        if (song.id == playMusic?.id) {
            audioPlayer.stop()
            tag = null
        } else {
            audioPlayer.stop()
            audioPlayer.setDataSource(song.src)
            audioPlayer.start(AudioManager.STREAM_MUSIC)
        }
        // A null value clears the playing marker, and the adapter redraw lets rows reflect the new
        // state.
        playMusic = tag
        adapter.notifyDataSetChanged()
    }

    fun uploadMusicAsync(song: Song) {
        // A duplicate request only produces `onError`; no `onStart` is sent and `uploadInfo` is
        // left unchanged.
        if (set.contains(song.id)) {
            for (listener in listeners) {
                listener.onError(song.id, "音乐已上传，请勿重复上传")
            }
            return
        }

        // The entry is seeded at 0 before the request is built, so `isUploading` is true at once.
        uploadInfo[song.id] = 0f
        for (listener in listeners) {
            listener.onStart(song.id)
        }

        Observable.create(ObservableOnSubscribe<ProgressBody> { emitter ->
            val mFile = File(song.src)
            val md5 = FileUtil.getFileMD5(mFile) ?: ""
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mFile)

            val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("src", mFile.name, requestFile)
                    .addFormDataPart("name", song.name)
                    .addFormDataPart("artist", song.artist)
                    .addFormDataPart("length", song.length.toString())
                    .addFormDataPart("md5", md5)


            try {
                val path = MediaUtil.extractThumbnail(BBApplication.instance, song.src)
                val cover = Base64Utils.getBase64AvatarStr(path.absolutePath)
                body.addFormDataPart("cover", cover)
            } catch (ignored: Exception) {
                // the cover is optional; upload without it
            }


            // For example, 512 of 2048 bytes gives 0.25. The update is posted to the main looper,
            // so map writes and listener calls happen on the main thread.
            val progressListener = { bytesRead: Long, contentLength: Long ->
                val progress = bytesRead * 1.0f / contentLength
                mainHandler.post {
                    uploadInfo[song.id] = progress
                    for (listener in listeners) {
                        listener.onProgress(song.id, progress)
                    }
                }
                Unit
            }
            val request = ProgressBody(body.build(), progressListener)
            emitter.onNext(request)
        })
                .switchMap { ApiService.api.uploadMusic(it) }
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    uploadInfo.remove(song.id)
                    // Saving the id makes the next `localMusicAction` run leave this song out.
                    set.add(song.id)
                    CacheManager.saveUploadMusics(set)
                    for (listener in listeners) {
                        listener.onSuccess(song.id)
                    }
                }, {
                    // The id is not added to `set`, so a failed song can be uploaded again.
                    uploadInfo.remove(song.id)
                    for (listener in listeners) {
                        listener.onError(song.id, it.message ?: "")
                    }
                })
    }

    fun isUploading(songId: String): Boolean {
        return uploadInfo.containsKey(songId)
    }

    fun getProgress(songId: String): Float {
        val progress = uploadInfo[songId]
        if (progress == null) {
            return 0f
        }
        // Converts the stored fraction to a percent, so 0.25 becomes 25; an unknown id gives 0.
        return progress * 100
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any preview when the ViewModel is cleared; this throws if `audioPlayer` was never
        // assigned.
        audioPlayer.stop()
    }

    fun addUploadMusicListener(listener: OnUploadMusicListener) {
        listeners.add(listener)
    }

    fun removeUploadMusicListener(listener: OnUploadMusicListener) {
        listeners.remove(listener)
    }
}
