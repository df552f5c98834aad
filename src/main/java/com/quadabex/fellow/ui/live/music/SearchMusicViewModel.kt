/*
 * Runs a paged song search and keeps the user's song selection. searchMusicAction fetches a page
 * for key, fills adapter and stores the next-page cursor in mNext. selectedSongData holds selected
 * songs with the newest first. addSongsSet tracks only the selected songs that are not already in
 * beenAddedSongSet. adapter must be set before the action runs.
 */
package com.quadabex.fellow.ui.live.music

import androidx.lifecycle.MutableLiveData

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class SearchMusicViewModel : BaseViewModel() {
    var key: String? = null
    lateinit var adapter: SearchMusicActivity.SongAdapter
    var mNext: String? = null
    val searchMusicAction = RequestAction({ direction: RefreshDirection ->
       val next = if(direction == RefreshDirection.HEADER){
           null
       }else{
           mNext
       }
        ApiService.api
                .searchMusic(key ?: "",next)
                .compose(RxSchedulers.ioMapMain())
                .doOnNext { dataList ->
                    adapter.addList(ArrayList(dataList.list),next == null)
                    adapter.setLoadMoreState(dataList.next)
                    mNext = dataList.next
                }.doOnError {
                    // On error mNext is left unchanged, so the load-more state is restored from
                    // the old cursor and a retry asks for the same page.
                    adapter.setLoadMoreState(mNext)
                }
    } , disposable)

    var selectedSongData = MutableLiveData<ArrayList<Song>>(arrayListOf())
    var beenAddedSongSet = hashSetOf<String>()//存储加入到直播歌单的歌曲id
    var addSongsSet = hashSetOf<String>()//在歌曲播放时将要加入直播歌单的歌曲id
    fun getSelectedSongSet():HashSet<String>{
        // Rebuilt from the live list on each call, so membership always matches the current
        // selection.
        return selectedSongData.value!!.map { it.id }.toHashSet()
    }

    fun addSelectedSong(song: Song){
        if(!getSelectedSongSet().contains(song.id)){
            // Songs already in beenAddedSongSet are not queued again, and the outer check skips
            // songs that are already selected.
            if(!beenAddedSongSet.contains(song.id)){
                addSongsSet.add(song.id)
            }
            selectedSongData.value!!.add(0,song)
            // Reassigning the same list notifies observers, because changing the list in place
            // does not.
            selectedSongData.value = selectedSongData.value
        }
    }
    fun removeSelectedSong(song: Song){
        val list = selectedSongData.value!!
        val index = list.indexOfFirst {
            it.id == song.id
        }
        if(index != -1){
            // Ids in beenAddedSongSet were never put into addSongsSet, so only queued ids are
            // removed.
            if(!beenAddedSongSet.contains(song.id)){
                addSongsSet.remove(song.id)
            }
            list.removeAt(index)
            selectedSongData.value = list
        }
    }
}
