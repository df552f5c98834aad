/*
 * Backs a song-picking screen. It keeps an ordered selection and records which selected ids are
 * new, previews one song at a time through audioPlayer, and pages the musicList API into
 * likeSongListData. latestSongs starts from the songs stored in CacheManager.
 */
package com.quadabex.fellow.ui.live.music

import android.media.AudioManager
import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class MusicListViewModel : BaseViewModel() {
    var nextData: MutableLiveData<String> = MutableLiveData()

    var latestSongs: MutableLiveData<List<Song>> = MutableLiveData(CacheManager.getSongs())
    var localSongs: MutableLiveData<List<Song>> = MutableLiveData()
    val playMusicData: MutableLiveData<Song> = MutableLiveData()
    var likeSongListData: MutableLiveData<ArrayList<Song>> = MutableLiveData()

    var selectedSongData: MutableLiveData<ArrayList<Song>> = MutableLiveData(ArrayList())

    /**
     * Must be assigned before playMusic or onCleared runs, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var audioPlayer: AudioPlayer

    fun getSelectedSongSet() = selectedSongData.value!!.map { it.id }.toHashSet()


    /**
     * addSongsSet collects selected ids that are not in beenAddedSongSet; the two methods below
     * never add ids from beenAddedSongSet to addSongsSet or remove them from it.
     */
    var beenAddedSongSet: HashSet<String> = HashSet()
    var addSongsSet: HashSet<String> = HashSet()

    fun addSelectedSong(song: Song) {
        if (!getSelectedSongSet().contains(song.id)) {
            if (!beenAddedSongSet.contains(song.id)) {
                addSongsSet.add(song.id)
            }
            // New picks go to the front, and reassigning the same list notifies observers of the
            // in-place change.
            selectedSongData.value!!.add(0, song)
            selectedSongData.value = selectedSongData.value
        }
    }

    fun removeSelectedSong(song: Song) {
        val list = selectedSongData.value!!
        val index = list.indexOfFirst { it.id == song.id }
        if (index != -1) {
            if (!beenAddedSongSet.contains(song.id)) {
                addSongsSet.remove(song.id)
            }
            list.removeAt(index)
            selectedSongData.value = list
        }
    }

    /**
     * Works as a toggle: the song already previewing is stopped and playMusicData cleared, while
     * any other song stops the current preview and streams from its src.
     */
    fun playMusic(song: Song) {
        if (song.id == playMusicData.value?.id) {
            audioPlayer.stop()
            playMusicData.value = null
        } else {
            audioPlayer.stop()
            audioPlayer.setDataSource(song.src)
            audioPlayer.start(AudioManager.STREAM_MUSIC)
            playMusicData.value = song
        }
    }


    val musicListAction = RequestAction<RefreshDirection, DataList<Song>>({
        // A HEADER refresh sends a null cursor and replaces likeSongListData; any other direction
        // sends the stored next cursor and appends the page.
        val next = if (it == RefreshDirection.HEADER) {
            null
        } else {
            nextData.value
        }
        val requestApi = ApiService.api.musicList(next)
        requestApi
            .compose(RxSchedulers.ioMapMain())
            .doOnNext {
                if (next == null) {
                    likeSongListData.value = ArrayList(it.list)
                } else {
                    val list = likeSongListData.value ?: arrayListOf()
                    list.addAll(it.list)
                    likeSongListData.value = list
                }
                nextData.value = it.next
            }.doOnError {
                // Reassigning the unchanged cursor notifies nextData observers again after a
                // failed request.
                nextData.value = nextData.value
            }
    }, disposable)

    override fun onCleared() {
        super.onCleared()
        audioPlayer.stop()
    }
}
