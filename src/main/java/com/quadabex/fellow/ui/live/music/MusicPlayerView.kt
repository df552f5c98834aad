/*
 * A LinearLayout that inflates the backing-track panel of a live room and wires its controls
 * (play/stop, previous/next, volume and play-mode cycling) to the audio mixing manager in
 * LiveCenter. Each time the view becomes visible it reloads the song list from CacheManager, hands
 * a copy to the manager and shows it through the inner MusicAdapter. While visible, the view is
 * the manager's OnPlayListener, and each callback is posted to the view's handler to update the
 * play icon and redraw rows. The adapter highlights the row whose id matches playingMusic and
 * streams playback progress into that row's bar.
 */
package com.quadabex.fellow.ui.live.music

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.AudioWaveView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.agora.rtc.Constants

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource

/**
 * 伴奏 音乐播放/选择 视图
 */
class MusicPlayerView(context: Context) : LinearLayout(context), OnPlayListener {

    /**
     * Created lazily on first access, which is the RecyclerView assignment below.
     */
    val adapter by lazy { MusicAdapter(context) }

    init {
        val view = View.inflate(context, R.layout.fragment_add_music, this)
        view.findViewById<View>(R.id.line).clipCorner(view.context.dip(3))

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The icon and the text open the same screen; the list is reread from the cache only in
        // resetSongs, so added songs show once this view becomes visible again.
        arrayOf(
                view.findViewById<ImageView>(R.id.iv_add_music),
                view.findViewById<TextView>(R.id.btn_add_music)
        ).forEach {
            it.onClick { context.startActivity(Intent(context, AddMusicActivity::class.java)) }
        }

        val volumeSeekBar = view.findViewById<AppCompatSeekBar>(R.id.volume_seek_bar)
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for every change, not only user drags, so the mute and max buttons and the
                // default value below also reach the mixer through here.
                LiveCenter.adjustAudioMixingVolume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // 设置默认值
        LiveCenter.getAudioMixingPlayoutVolume().let {
            // A playout volume of 0 or less falls back to 50; because the listener is already
            // attached, this assignment can also push that value to LiveCenter.
            volumeSeekBar.progress = if (it <= 0) 50 else it
        }
        view.findViewById<ImageView>(R.id.iv_play)
                .apply {
                    // The icon reflects the state only at construction; after that, the play
                    // callbacks below keep it in step.
                    imageResource = if (LiveCenter.audioMixingMgr.isPlaying()) R.mipmap.player_pause else R.mipmap.player_play
                }
                .onClick { play() }
        view.findViewById<ImageView>(R.id.iv_mute_volume)
                .onClick { view.findViewById<AppCompatSeekBar>(R.id.volume_seek_bar).progress = 0 }
        view.findViewById<ImageView>(R.id.iv_max_volume)
                .onClick { view.findViewById<AppCompatSeekBar>(R.id.volume_seek_bar).let { it.progress = it.max } }
        view.findViewById<ImageView>(R.id.iv_next)
                .onClick { LiveCenter.audioMixingMgr.next() }
        view.findViewById<ImageView>(R.id.iv_pre)
                .onClick { LiveCenter.audioMixingMgr.pre() }

        // 循环模式图标及切换
        when (LiveCenter.audioMixingMgr.playType) {
            "list" -> view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_loop
            "single_list" -> view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_single
            "random" -> view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_random
        }
        view.findViewById<ImageView>(R.id.iv_random).onClick {
            LiveCenter.audioMixingMgr.apply {
                // The mode is advanced first and then read back, so the toast and icon describe
                // the new mode; a value outside the three cases changes nothing.
                updatePlayType()

                when (playType) {
                    "list" -> {
                        ToastUtil.showInfo("已切换至列表循环")
                        view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_loop
                    }
                    "single_list" -> {
                        ToastUtil.showInfo("已切换至单曲循环")
                        view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_single
                    }
                    "random" -> {
                        ToastUtil.showInfo("已切换至随机循环")
                        view.findViewById<ImageView>(R.id.iv_random).imageResource = R.mipmap.player_random
                    }
                }
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible reloads the songs before taking the listener; hiding drops both the
        // progress listener and the play listener so callbacks stop touching this view.
        if (visibility == View.VISIBLE) {
            resetSongs()
            LiveCenter.audioMixingMgr.onPlayListener = this
        } else {
            LiveCenter.audioMixingMgr.removeProgressListener()
            LiveCenter.audioMixingMgr.onPlayListener = null
        }
    }

    /**
     * 重置歌单
     */
    private fun resetSongs() {
        val songs = CacheManager.getSongs()
        // The manager gets its own ArrayList copy, so onError must remove from this copy and the
        // adapter separately, relying on both keeping the same order.
        LiveCenter.audioMixingMgr.songs = ArrayList(songs)

        adapter.replace(songs)
        // The empty and non-empty groups are always toggled as a pair, so exactly one of them is
        // shown.
        if (songs.isEmpty()) {
            findViewById<Group>(R.id.empty_music_group).visible()
            findViewById<Group>(R.id.with_music_group).gone()
        } else {
            findViewById<Group>(R.id.empty_music_group).gone()
            findViewById<Group>(R.id.with_music_group).visible()
        }
    }

    /**
     * 播放/停止
     */
    internal fun play() {
        // Toggles: a playing track is stopped, otherwise playback starts.
        if (LiveCenter.audioMixingMgr.isPlaying()) {
            LiveCenter.audioMixingMgr.stop()
        } else {
            LiveCenter.audioMixingMgr.start()
        }
    }

    /*******************************************
     * 实现播放器监听器
     */

    override fun onPrepared() {
        // getHandler is null while the view is detached, so the update is dropped then; otherwise
        // it runs on the UI thread.
        handler?.post {
            findViewById<ImageView>(R.id.iv_play).imageResource = R.mipmap.player_pause
            // Rebinding the rows lets the new playing row show its wave and register its progress
            // listener.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPlaying(curPosition: Long) {

    }

    override fun onCompletion() {
        handler?.post {
            findViewById<ImageView>(R.id.iv_play).imageResource = R.mipmap.player_play
        }
    }

    override fun onInterrupt() {
        handler?.post {
            // The progress listener is removed first so no row keeps animating after the
            // interruption.
            LiveCenter.audioMixingMgr.removeProgressListener()
            findViewById<ImageView>(R.id.iv_play).imageResource = R.mipmap.player_play
            adapter.notifyDataSetChanged()
        }
    }

    override fun onError(code: Int, error: String?) {
        handler?.post {
            if (code == Constants.AUDIO_MIXING_REASON_CAN_NOT_OPEN) {//播放器出错,将该歌曲从列表和缓存中删除并播放下一首
                // Example: if the failing song is third in the list, index 2 is removed from both
                // the adapter and the manager's songs.
                val index = adapter.dataList.indexOfFirst { item -> item.id == LiveCenter.audioMixingMgr.playingMusic?.id }
                if (index != -1) {
                    adapter.remove(index)
                    LiveCenter.audioMixingMgr.songs.removeAt(index)
                }
                // The cache is saved and next() is called even when the song was not found in the
                // list.
                CacheManager.saveSongs(adapter.dataList)
                LiveCenter.audioMixingMgr.next()
            } else {
                ToastUtil.showError(error)
            }
        }
    }


    inner class MusicAdapter(context: Context) : BaseAdapter<Song>(context) {

        override fun getConvertView(viewType: Int) = R.layout.item_music

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            // Every row is forced to 48dp regardless of the item layout.
            itemView.layoutParams.height = itemView.context.dip(48)
            val item = getItem(position)
            // Shown as 1-based, so position 0 displays "1".
            itemView.findViewById<TextView>(R.id.tv_position).text = (position + 1).toString()
            itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            itemView.findViewById<TextView>(R.id.tv_duration).text = item.formatDuration()
            // 显示当前播放歌曲
            if (item.id == LiveCenter.audioMixingMgr.playingMusic?.id) {//表示当前选中的歌曲
                itemView.findViewById<TextView>(R.id.tv_position).gone()
                itemView.findViewById<ProgressBar>(R.id.progressBar).visible()
                itemView.findViewById<AudioWaveView>(R.id.audio_wave_view).visible()
                itemView.findViewById<AudioWaveView>(R.id.audio_wave_view).running(LiveCenter.audioMixingMgr.isPlaying())
                itemView.findViewById<TextView>(R.id.tv_title).alpha = 1f
                // Position is in milliseconds and length is scaled by 1000 to match; e.g. 90000 ms
                // into a 180 s song gives 90000 / 180000 × 100 = 50.
                itemView.findViewById<ProgressBar>(R.id.progressBar).progress = (LiveCenter.getAudioMixingCurrentPosition() * 1.0 / (item.length * 1000) * 100).toInt()
                if (LiveCenter.audioMixingMgr.isPlaying()) {//如果当前正在播放歌曲需要将进度条动态显示出来
                    // Registered on every bind of the playing row while it plays, and it captures
                    // this itemView, so updates follow this holder until the listener is removed.
                    LiveCenter.audioMixingMgr.registerProgressListener {
                        val p = (it * 1.0 / (item.length * 1000) * 100).toInt()
                        itemView.findViewById<ProgressBar>(R.id.progressBar).apply {
                            // Animated progress is available only on API 24 and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                setProgress(p, true)
                            } else {
                                progress = p
                            }
                        }
                    }
                }
            } else {//如果当前歌曲不是已选中的歌曲
                itemView.findViewById<TextView>(R.id.tv_position).visible()
                itemView.findViewById<AudioWaveView>(R.id.audio_wave_view).gone()
                itemView.findViewById<TextView>(R.id.tv_title).alpha = 0.5f
                itemView.findViewById<ProgressBar>(R.id.progressBar).gone()
                // Holders are recycled, so the bar is reset to keep a former playing row from
                // showing stale progress.
                itemView.findViewById<ProgressBar>(R.id.progressBar).progress = 0
            }
            // 歌曲列表点击事件
            itemView.onClick {
                // Tapping the current song toggles play/stop; tapping any other song starts it
                // through the manager.
                if (item.id == LiveCenter.audioMixingMgr.playingMusic?.id) {//表示当前选中的歌曲
                    play()
                } else {//表示当前选中的歌曲不是已选中的歌曲
                    LiveCenter.audioMixingMgr.start(item)
                }
            }
        }
    }
}
