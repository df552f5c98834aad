/*
 * Shows a paged, pull-to-refresh list of songs from an activity-scoped view model and lets the
 * user pick songs, downloading each one first if its file is missing. The swipe gesture and the
 * adapter's load-more callback call musicListAction.start with HEADER or FOOTER. On first
 * visibility the fragment subscribes to the view model's live data so that list contents, paging
 * state, play state and selection redraw the adapter. SongAdapter builds each row from
 * MusicDownloadManager.downloadInfoMap and the view model's selected-song set. Its download
 * callbacks check that the holder still shows the same song before touching views.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CircleProgressBar
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class MusicListFragment : BaseFragment<NoViewModel>() {

    /**
     * Lazy, so requireContext runs only on first use in onCreateView, when the fragment is already
     * attached.
     */
    val adapter by lazy {
        SongAdapter(requireContext())
    }

    /**
     * Scoped to the host activity, so other fragments of that activity see the same list,
     * selection and play state.
     */
    val musicViewModel by activityViewModels<MusicListViewModel>()

    /**
     * Observers post adapter updates through this main-looper handler, which defers them to a
     * later main-thread message instead of running them inside the observer call.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var root = inflater.inflate(R.layout.fragment_follow_fans, container, false)
        val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)

        // The load-more callback asks for the next page with FOOTER, while a swipe reloads from
        // the start with HEADER.
        adapter.onLoad {
            musicViewModel.musicListAction.start(RefreshDirection.FOOTER)
        }

        recyclerView.adapter = adapter

        root.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).config()
        root.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                musicViewModel.musicListAction.start(RefreshDirection.HEADER)
            }

        return root
    }

    /**
     * Observers use the fragment as lifecycle owner, and the first HEADER load happens only when
     * the page is first shown, not when its view is created.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()

        musicViewModel.playMusicData.observe(this) {
            adapter.notifyDataSetChanged()
        }

        // Each nextData value is passed straight to setLoadMoreState.
        musicViewModel.nextData.observe(this) {
            handler.post { adapter.setLoadMoreState(it) }
        }
        // Null values are ignored; otherwise the adapter's whole content is replaced by the new
        // list.
        musicViewModel.likeSongListData.observe(this) {
            it?.run {
                handler.post { adapter.replace(it) }
            }
        }

        // This only clears the spinner when loading ends; starting a load does not show it, so the
        // first load sets it by hand below.
        musicViewModel.musicListAction.loading.observe(this) {
            if (!it) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing =
                    false
            }
        }

        // Any non-null selection redraws every row so the check marks follow the view model.
        musicViewModel.selectedSongData.observe(this) {
            it?.let {
                handler.post { adapter.notifyDataSetChanged() }
            }
        }

        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = true
        musicViewModel.musicListAction.start(RefreshDirection.HEADER)
    }

    inner class SongAdapter(
        context: Context,
    ) : LoadMoreAdapter<Song>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_song
        }

        /**
         * Download callbacks arrive later and holders are reused, so a callback for one song must
         * not draw on a row now bound to another. NO_POSITION means the holder has no current
         * adapter position.
         */
        private fun isBoundTo(holder: BaseAdapter.ViewHolder, item: Song): Boolean {
            val pos = holder.adapterPosition
            return pos != RecyclerView.NO_POSITION && getItem(pos).id == item.id
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = getItem(position)
            var context = itemView.context
            val ivAlbumCover = itemView.findViewById<RoundedImageView>(R.id.iv_album_art)
            GlideUtil.loadImage(
                context, ivAlbumCover, item.cover, size = "mthumb",
                error = R.mipmap.music_default_cover
            )
            itemView.findViewById<TextView>(R.id.tv_song_title).text = item.name
            itemView.findViewById<TextView>(R.id.tv_song_singer).text = item.artist()
            itemView.findViewById<TextView>(R.id.tv_duration).text = item.formatDuration()

            //是否已经选择了
            val selectedSongSet = musicViewModel.getSelectedSongSet()
            // Keyed by song id; an entry whose progress equals totalProgress counts as finished.
            val downloadInfoMap = MusicDownloadManager.downloadInfoMap

            //初始化一次progressBar状态
            itemView.findViewById<CircleProgressBar>(R.id.progress_circular).gone()
            // There are three row states. Downloading (for example 40 of 100) shows the ring and
            // disables the status icon. Finished (100 of 100) enables it and marks it selected.
            // With no entry, the icon is selected only if the song is in selectedSongSet.
            if (downloadInfoMap.containsKey(item.id)) {
                itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = false
                var info = downloadInfoMap[item.id]!!
                if (info.progress != info.totalProgress) {
                    itemView.findViewById<CircleProgressBar>(R.id.progress_circular)
                        .visible()
                    itemView.findViewById<CircleProgressBar>(R.id.progress_circular).setProgress(
                        info.progress,
                        info.totalProgress
                    )
                } else {
                    itemView.findViewById<CircleProgressBar>(R.id.progress_circular).gone()
                    itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = true
                    itemView.findViewById<ImageView>(R.id.iv_status).isSelected = true
                }
            } else {
                itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = true
                itemView.findViewById<ImageView>(R.id.iv_status).isSelected =
                    selectedSongSet.contains(item.id)
            }

            // A tap toggles selection. The captured selectedSongSet is updated together with each
            // view model call so later taps on this row see the change.
            itemView.onClick {
                if (selectedSongSet.contains(item.id)) {
                    musicViewModel.removeSelectedSong(item)
                    selectedSongSet.remove(item.id)
                } else {
                    //如果正在下载 忽略
                    if (downloadInfoMap.containsKey(item.id)) return@onClick
                    // Storage permission is requested before any file is written; the first lambda
                    // runs on grant, the second on refusal.
                    PermissionUtil.requestPermission(
                        this@MusicListFragment,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        {
                            // If the song's file already exists, it is selected at once without
                            // downloading.
                            if (!item.writeFile.exists()) {
                                // The four callbacks handle start, progress, success and failure.
                                // The progress callback also checks that the reported song id
                                // matches this item.
                                MusicDownloadManager.downloadMusic(item,
                                    {
                                        if (isBoundTo(holder, item)) {
                                            itemView.findViewById<ImageView>(R.id.iv_status).isEnabled =
                                                false
                                            itemView.findViewById<CircleProgressBar>(R.id.progress_circular)
                                                .visible()
                                        }
                                    }, {
                                        if (it.id == item.id && isBoundTo(holder, item)) {
                                            itemView.findViewById<CircleProgressBar>(R.id.progress_circular)
                                                .setProgress(it.progress, it.totalProgress)
                                        }
                                    },
                                    {
                                        if (isBoundTo(holder, item)) {
                                            itemView.findViewById<ImageView>(R.id.iv_status).isEnabled =
                                                true
                                            itemView.findViewById<ImageView>(R.id.iv_status).isSelected =
                                                true
                                            itemView.findViewById<CircleProgressBar>(R.id.progress_circular).gone()
                                        }
                                        // Selection depends on the song, not the view, so it
                                        // happens even if the row was recycled meanwhile.
                                        selectedSongSet.add(item.id)
                                        musicViewModel.addSelectedSong(item)
                                    },
                                    {
                                        // On failure the row goes back to unselected, the error is
                                        // reported, and the song is not added to the selection.
                                        if (isBoundTo(holder, item)) {
                                            itemView.findViewById<ImageView>(R.id.iv_status).isEnabled =
                                                true
                                            itemView.findViewById<ImageView>(R.id.iv_status).isSelected =
                                                false
                                            itemView.findViewById<CircleProgressBar>(R.id.progress_circular).gone()
                                        }
                                        captureException(it)
                                    })
                            } else {
                                selectedSongSet.add(item.id)
                                musicViewModel.addSelectedSong(item)
                            }
                        },
                        {
                            // A toast is shown only when PermissionUtil passes true.
                            if (it) {
                                ToastUtil.showError("无法获得存储的权限，请到设置里面授予权限")
                            }
                        }
                    )
                }
            }

            // The playing song shows the pause icon and every other row shows the play icon; the
            // playMusicData observer redraws all rows when it changes.
            var ivPlayButton = itemView.findViewById<ImageView>(R.id.iv_play_status)
            //显示播放状态
            ivPlayButton.setImageResource(
                if (musicViewModel.playMusicData.value?.id == item.id) {
                    R.mipmap.music_suspend
                } else {
                    R.mipmap.music_play
                }
            )

            // Playback starts from the cover, while a tap on the rest of the row handles
            // selection.
            ivAlbumCover.onClick {
                //停止直播间的音乐播放
                LiveCenter.audioMixingMgr.stop()
                musicViewModel.playMusic(item)
            }
        }
    }
}
