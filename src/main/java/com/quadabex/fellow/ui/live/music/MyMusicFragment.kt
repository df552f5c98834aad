/*
 * Shows one scrolling list of recently used songs followed by songs found on the device, where
 * tapping a row marks or unmarks it as selected and tapping a cover starts playback. The fragment
 * observes selection, playback, local and latest song data on the activity-scoped
 * MusicListViewModel, copies the lists into the inner adapter and refreshes it through the
 * main-thread handler. Local audio is read in the background only after the storage permission is
 * granted. The result is written back into the view model, which in turn fires the localSongs
 * observer. When binding each row, the adapter reads the view model directly.
 */
package com.quadabex.fellow.ui.live.music

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.MediaUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import io.reactivex.Observable
import java.io.File
import kotlinx.android.synthetic.main.fragment_my_music.view.*
import kotlinx.android.synthetic.main.header_latest_songs.view.*
import kotlinx.android.synthetic.main.item_song.view.*
import org.jetbrains.anko.doAsync

class MyMusicFragment : BaseFragment<NoViewModel>() {

    /**
     * Lazy, so requireContext() runs only when the view is first inflated, after the fragment is
     * attached.
     */
    val adapter: SongAdapter by lazy { SongAdapter(requireContext()) }
    /**
     * Scoped to the activity, so every fragment using it there shares the same selection and
     * playback state.
     */
    val musicViewModel by activityViewModels<MusicListViewModel>()
    /**
     * Posts adapter refreshes and view model writes onto the main thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_music, container, false).apply {
            this.recyclerView.adapter = adapter
        }
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // Null values are ignored, and any other selection change redraws every row so the add and
        // done icons match the selected set.
        musicViewModel.selectedSongData.observe(this) {
            if (it != null) {
                handler.post {
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // Redraws on every playback change, including null, so the play and suspend icons follow
        // the current song.
        musicViewModel.playMusicData.observe(this) {
            handler.post { adapter.notifyDataSetChanged() }
        }

        musicViewModel.localSongs.observe(this) {
            if (it != null) {
                handler.post {
                    // The list is assigned before notifyDataSetChanged, so getItemCount and
                    // binding see the new size together.
                    adapter.localSongs = it
                    adapter.notifyDataSetChanged()
                }
            }
        }

        musicViewModel.latestSongs.observe(this) {
            if (it != null) {
                handler.post {
                    adapter.latestSongs = it
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // Runs after the observers are registered, so the list loaded here reaches the adapter
        // through the localSongs observer.
        getLocalMusic()
    }

    private fun getLocalMusic() {
        // The first lambda runs when permission is granted. The second receives a flag and shows
        // the error toast only when that flag is true.
        PermissionUtil.requestPermission(this, kotlin.arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            // The audio list is built off the main thread and posted back, because LiveData's
            // value setter must be called on the main thread.
            doAsync {
                val audioList = MediaUtil.getAudioList(requireContext())
                handler.post {
                    musicViewModel.localSongs.value = audioList
                }
            }
        }, {
            if (it) ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
        })
    }

    inner class SongAdapter(context: Context) : BaseAdapter<Song>(context) {

        var latestSongs: List<Song> = emptyList()
        var localSongs: List<Song> = emptyList()

        /**
         * The latest-songs header is always counted, but the local header is counted only when
         * local songs exist. For example, 3 latest and 5 local songs give 3+1+1+5 = 10 rows, while
         * 3 latest and no local songs give 4.
         */
        override fun getItemCount(): Int {
            return latestSongs.size + 1 + if (localSongs.isEmpty()) 0 else {
                1 + localSongs.size
            }
        }

        /**
         * Position 0 is the latest header, and 1 to latestSongs.size are latest songs. The
         * position after them is the local header, and the rest are local songs. With 3 latest
         * songs, position 4 is the local header.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> R.layout.header_latest_songs
                localSongs.isNotEmpty() && position == latestSongs.size + 1 -> R.layout.header_local_song
                else -> {
                    R.layout.item_song
                }
            }
        }

        /**
         * Returns the view type unchanged, and each view type here is a layout resource id.
         */
        override fun getConvertView(viewType: Int): Any {
            return viewType
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                // Fetched once per bind. The click handler below captures this same set and
                // updates it alongside the view model, so a repeat tap before the next refresh
                // sees the new state.
                val selectedSongSet = musicViewModel.getSelectedSongSet()
                when (holder.itemViewType) {
                    R.layout.header_latest_songs -> {
                        tv_latest_count.text = "最近使用（${latestSongs.size}）"
                        tv_empty_song.visibleIf(latestSongs.isEmpty())
                    }
                    R.layout.header_local_song -> {

                    }
                    else -> {
                        //获得歌曲
                        var song = if (position - 1 < latestSongs.size) {
                            // One is subtracted to skip the first header. With 3 latest songs,
                            // position 2 maps to latestSongs[1], and position 5 maps to
                            // localSongs[5-1-3-1] = localSongs[0], skipping both headers.
                            latestSongs[position - 1]
                        } else {
                            localSongs[position - 1 - latestSongs.size - 1]
                        }

                        //显示歌曲的图片
                        iv_album_art.setTag(R.id.iv_album_art, song.src)
                        // Sources that don't start with http have a thumbnail extracted through an
                        // Rx chain composed with RxSchedulers.ioMain(). Rows are recycled, so the
                        // tag records which source this row was last bound to. A late thumbnail is
                        // applied only while the tag still matches, so it never lands on another
                        // song's row.
                        if (!song.src.startsWith("http")) {
                            Observable.create<File> {
                                it.onNext(MediaUtil.extractThumbnail(context, song.src))
                            }.compose(RxSchedulers.ioMain()).subscribe({ t: File ->
                                if (iv_album_art.getTag(R.id.iv_album_art) != song.src) return@subscribe
                                GlideUtil.loadImage(
                                    context = holder.itemView.context
                                    , imageView = iv_album_art
                                    , url = t.path
                                    , error = R.mipmap.music_default_cover
                                )
                            }, {
                                // Makes the same tag check on failure, so the default cover
                                // replaces only a row that still shows this song.
                                if (iv_album_art.getTag(R.id.iv_album_art) == song.src) {
                                    iv_album_art.setImageResource(R.mipmap.music_default_cover)
                                }
                            })
                        } else {
                            // Remote songs load song.cover at the "mthumb" size rather than the
                            // source path.
                            GlideUtil.loadImage(
                                context = context
                                , imageView = iv_album_art
                                , url = song.cover
                                , size = "mthumb"
                                , error = R.mipmap.music_default_cover
                            )
                        }
                        tv_song_title.text = song.name
                        tv_song_singer.text = song.artist()//歌曲作者
                        tv_duration.text = song.formatDuration()//歌曲的时间

                        //显示歌曲已被添加
                        if (selectedSongSet.contains(song.id)) {
                            iv_status.setImageResource(R.mipmap.music_done)
                        } else {
                            iv_status.setImageResource(R.mipmap.music_add)
                        }

                        //播放图标
                        iv_play_status.setImageResource(
                            if (musicViewModel.playMusicData.value?.id == song.id) {
                                R.mipmap.music_suspend
                            } else {
                                R.mipmap.music_play
                            }
                        )

                        //点击歌曲如果被添加就移除否则就添加到队列
                        onClick {
                            // Toggles selection by updating both the view model and the captured
                            // set. The selectedSongData observer then redraws the list.
                            if (selectedSongSet.contains(song.id)) {
                                musicViewModel.removeSelectedSong(song)
                                selectedSongSet.remove(song.id)
                            } else {
                                selectedSongSet.add(song.id)
                                musicViewModel.addSelectedSong(song)
                            }
                        }
                        //点击封面图开始播放
                        iv_album_art.onClick {
                            //停止混音播放
                            LiveCenter.audioMixingMgr.stop()
                            //播放声音
                            musicViewModel.playMusic(song)
                        }
                    }
                }
            }
        }
    }
}
