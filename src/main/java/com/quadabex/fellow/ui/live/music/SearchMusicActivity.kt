/*
 * Lets the user search songs by keyword, page through the results, preview a song by tapping its
 * cover, and choose songs to hand back to the calling screen. Pull-to-refresh, the adapter's
 * load-more callback and the keyboard search key all start viewModel.searchMusicAction, with
 * HEADER or FOOTER as the direction. The view model holds the adapter, the keyword and
 * selectedSongData, and it starts from the cached songs. Choosing a song either downloads it
 * through MusicDownloadManager, with progress shown on its row, or adds it at once if its file
 * already exists. Each change to selectedSongData redraws the list, the count label and the add
 * button.
 */
package com.quadabex.fellow.ui.live.music

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_search_music.*
import kotlinx.android.synthetic.main.item_song.view.*
import org.jetbrains.anko.imageResource

class SearchMusicActivity : BaseActivity<SearchMusicViewModel>() {

    /**
     * The selectedSongData observer uses this handler to post its list refresh and label updates
     * to the main thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * The player is created on first access. onDestroy also reads it, so it is created then even
     * if no song was ever previewed.
     */
    val audioPlayer by lazy {
        AudioPlayer(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_music)
        refreshLayout.config()

        refreshLayout.setOnRefreshListener {
            viewModel.searchMusicAction.start(RefreshDirection.HEADER)
        }

        recyclerView.apply {
            adapter = SongAdapter(this@SearchMusicActivity).apply {
                // The adapter is stored on the view model so that search results can be loaded
                // into it and cleared from it.
                viewModel.adapter = this

                onLoad {
                    viewModel.searchMusicAction.start(RefreshDirection.FOOTER)
                }

            }
        }

        et_keyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Any edit to the keyword empties the list, so results for an old keyword are
                // never shown while a new one is typed.
                viewModel.adapter.clear()
            }

        })

        // Returning true consumes every editor action, not just search. Whitespace-only input is
        // ignored; for example, "  abc " searches for "abc".
        et_keyword.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                val search = et_keyword.text.toString()
                val trim = search.trim()

                if (trim.isNotEmpty()) {
                    viewModel.key = trim
                    viewModel.searchMusicAction.start(RefreshDirection.HEADER)
                    et_keyword.hideKeyboard()
                }
            }
            return@setOnEditorActionListener true
        }

        btn_add_music.onClick {
            // The extra holds the whole selection, including songs seeded from CacheManager, not
            // only the ones added on this screen.
            val i = Intent().putExtra("songs", viewModel.selectedSongData.value)
            setResult(Activity.RESULT_OK, i)
            finish()
        }

        viewModel.selectedSongData.value = ArrayList(CacheManager.getSongs())
        // Records the selection as it was at launch, so the add button can also react when songs
        // are removed.
        viewModel.beenAddedSongSet = viewModel.getSelectedSongSet()

    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer.stop()
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.searchMusicAction.loading.observe(this, Observer { t ->
            if (!t!!) {
                // The refresh spinner is cleared only when loading turns false.
                refreshLayout.isRefreshing = false
            }
        })

        viewModel.selectedSongData.observe(this, Observer { t ->
            t?.let {
                handler.post {
                    viewModel.adapter.notifyDataSetChanged()
                    // For example, 2 newly added songs out of 5 selected shows "已添加：2首(共5首)".
                    tv_add_song_count.text = if (viewModel.addSongsSet.isEmpty()) "未添加" else {
                        "已添加：${viewModel.addSongsSet.size}首(共${t.size}首)"
                    }
                    // Enabled when something is selected and either songs were added or the
                    // selection size differs from the launch size. For example, 3 cached songs
                    // with one removed gives 3 against 2, so the button is enabled.
                    btn_add_music.isEnabled = t.isNotEmpty() && (viewModel.addSongsSet.isNotEmpty() || viewModel.beenAddedSongSet.size != viewModel.getSelectedSongSet().size)
                }
            }
        })
    }

    inner class SongAdapter(context: Context) : LoadMoreAdapter<Song>(context) {

        /**
         * The song being previewed, or null when none is. It decides which row shows the pause
         * icon.
         */
        var playMusic: Song? = null

        override fun convertView(viewType: Int): Any {
            return R.layout.item_song
        }

        override fun onBindItemViewHolder(viewHolder: BaseAdapter.ViewHolder, position: Int) {
            with(viewHolder.itemView) {
                val song = getItem(position) as Song

                //设置封面
                GlideUtil.loadImage(context, iv_album_art, song.cover, "mthumb", error = R.mipmap.music_default_cover)

                tv_song_title.text = song.name
                tv_song_singer.text = song.artist()
                tv_duration.text = song.formatDuration()
                // This set is read once per bind. The click handler below checks and updates this
                // same snapshot.
                val selectedSongSet = viewModel.getSelectedSongSet()
                val downloadInfoMap = MusicDownloadManager.downloadInfoMap
                progress_circular.gone()
                // The tag records which song the recycled row now shows, so download callbacks for
                // another song leave it alone.
                progress_circular.tag = song.id

                // A song in the download map stays disabled until its progress equals its total.
                // After that it is shown as selected.
                if (downloadInfoMap.containsKey(song.id)) {

                    iv_status.isEnabled = false

                    val totalProgress = downloadInfoMap[song.id]!!
                    if (totalProgress.progress != totalProgress.totalProgress) {
                        progress_circular.visible()
                        progress_circular.setProgress(totalProgress.progress, totalProgress.totalProgress)
                    } else {
                        progress_circular.gone()
                        iv_status.isEnabled = true
                        iv_status.isSelected = true
                    }

                } else {
                    iv_status.isEnabled = true
                    iv_status.isSelected = selectedSongSet.contains(song.id)
                }

                onClick {
                    // A tap on a selected song deselects it. Otherwise the song is selected, which
                    // needs storage permission first.
                    if (selectedSongSet.contains(song.id)) {
                        viewModel.removeSelectedSong(song)
                    } else {
                        PermissionUtil.requestPermission(this@SearchMusicActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                            // Only songs whose file is missing are downloaded; existing files are
                            // added straight away.
                            if (!song.writeFile.exists()) {
                                MusicDownloadManager.downloadMusic(song, {
                                    //准备下载
                                    if (progress_circular.tag == song.id) {
                                        iv_status.isEnabled = false
                                        progress_circular.visible()
                                    }

                                }, {
                                    if (it.id == song.id && progress_circular.tag == song.id) {
                                        progress_circular.apply {
                                            setProgress(it.progress, it.totalProgress)
                                        }
                                    }
                                }, {
                                    if (progress_circular.tag == song.id) {
                                        iv_status.isEnabled = true
                                        iv_status.isSelected = true
                                        progress_circular.gone()
                                    }
                                    // Adding the id to the row's snapshot means a later tap on
                                    // this bound row deselects the song instead of downloading it
                                    // again.
                                    selectedSongSet.add(song.id)
                                    viewModel.addSelectedSong(song)
                                }, {
                                    if (progress_circular.tag == song.id) {
                                        iv_status.isEnabled = true
                                        iv_status.isSelected = false
                                        progress_circular.gone()
                                    }
                                })
                            } else {
                                viewModel.addSelectedSong(song)
                            }

                        }, {
                            if (it) {
                                // The toast is shown only when the denial callback receives true.
                                ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
                            }
                        })

                    }
                }

                // The pause icon marks the song now playing; every other row shows the play icon.
                iv_play_status.imageResource = if (playMusic?.id == song.id) R.mipmap.music_suspend else R.mipmap.music_play


                //播放音乐逻辑
                iv_album_art.onClick {
                    // Live audio mixing is stopped before any preview, so the two do not play at
                    // once.
                    LiveCenter.audioMixingMgr.stop()

                    // Tapping the song already playing stops it and clears playMusic. Tapping
                    // another song stops the current one and starts the new one. The list is not
                    // redrawn here, so icons on rows already shown update only when they are bound
                    // again.
                    playMusic = if (song.id == playMusic?.id) {
                        audioPlayer.stop()
                        null
                    } else {
                        audioPlayer.stop()
                        audioPlayer.setDataSource(song.src)
                        audioPlayer.start(AudioManager.STREAM_MUSIC)
                        song
                    }
                }
            }
        }
    }
}
