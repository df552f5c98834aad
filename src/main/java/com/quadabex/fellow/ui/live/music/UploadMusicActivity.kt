/*
 * Lists local music and lets the user upload each song or play it back, showing upload progress on
 * each row. onCreate gives a SongAdapter to the view model and creates the audio player. It starts
 * loading local music only after storage permission is granted. Each bound row registers an upload
 * listener with the view model, which acts only on events for that row's song. The listener is
 * kept as the row view's tag so onViewRecycled can unregister it. While any upload info is held,
 * the back button asks for confirmation first.
 */
package com.quadabex.fellow.ui.live.music

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.MediaUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CircleProgressBar
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.File

import org.jetbrains.anko.imageResource

/**
 *
 * 上传音乐页面
 *
 */
class UploadMusicActivity : BaseActivity<UploadMusicViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_music)
        findViewById<TextView>(R.id.tvTitle).text = "上传音乐"
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = SongAdapter(this)
        viewModel.adapter = adapter
        // Only full refreshes and range removals refresh the empty label. Inserts and per-item
        // changes leave it as it was.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                findViewById<TextView>(R.id.tv_empty).visibleIf(adapter.dataList.isEmpty())
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                findViewById<TextView>(R.id.tv_empty).visibleIf(adapter.dataList.isEmpty())
            }
        })
        recyclerView.adapter = adapter
        viewModel.audioPlayer = AudioPlayer(this)
        // The load action starts only from the granted callback, so if permission is refused the
        // list is never filled.
        PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            viewModel.localMusicAction.start("")
        }, {
            // On denial the settings hint appears only when this flag is true. Otherwise denial is
            // silent.
            if (it) {
                ToastUtil.showError("无法获得存储权限，请到设置里面授予权限")
            }
        })
        // Load errors go to captureException, and a null value is ignored.
        viewModel.localMusicAction.error.observe(this, Observer { error ->
            error?.let { captureException(it) }
        })
    }

    override fun onBackPressed() {
        // Confirming calls finish() directly rather than super.onBackPressed(). Cancelling leaves
        // the screen open.
        if (viewModel.uploadInfo.isNotEmpty()) {
            AlertDialog.Builder(this).setMessage("您有音乐正在上传，返回可能导致音乐上传失败，是否退出?")
                    .setPositiveButton("确定", { _, _ ->
                        finish()
                    }).setNegativeButton("取消", null).show()
        } else {
            super.onBackPressed()
        }
    }

    inner class SongAdapter(context: Context) : BaseAdapter<Song>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_song
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val song = getItem(position) as Song
            holder.itemView.findViewById<TextView>(R.id.tv_song_title).text = song.name
            holder.itemView.findViewById<TextView>(R.id.tv_song_singer).text = song.artist()
            holder.itemView.findViewById<TextView>(R.id.tv_duration).text = song.formatDuration()
            holder.itemView.findViewById<ImageView>(R.id.iv_status)
                    .imageResource = R.drawable.selector_music_upload

            (holder.itemView.getTag(R.id.iv_album_art) as? Disposable)?.dispose()
            // The subscription stored under this tag by the previous bind is disposed first, so a
            // recycled row cannot show an older song's cover. Extraction runs through
            // RxSchedulers.ioMain(), and any failure shows the default cover.
            val thumbnail = Observable.create<File> { emitter ->
                try {
                    emitter.onNext(MediaUtil.extractThumbnail(holder.itemView.context, song.src))
                } catch (e: Exception) {
                    emitter.tryOnError(e)
                }
            }.compose(RxSchedulers.ioMain()).subscribe({
                GlideUtil.loadImage(holder.itemView.context, holder.itemView.findViewById(R.id.iv_album_art), it.path)
            }, {
                holder.itemView.findViewById<RoundedImageView>(R.id.iv_album_art).imageResource = R.mipmap.music_default_cover
            })
            // The new subscription is stored so that the next bind of this view can cancel it.
            holder.itemView.setTag(R.id.iv_album_art, thumbnail)
            // Upload state is read back from the view model because a rebound row may show a song
            // that is still uploading.
            val isUploading = viewModel.isUploading(song.id)
            holder.itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = !isUploading
            holder.itemView.findViewById<CircleProgressBar>(R.id.progress_circular).visibleIf(isUploading)
            if (isUploading) {
                holder.itemView.findViewById<CircleProgressBar>(R.id.progress_circular).progress = viewModel.getProgress(song.id)
            }
            // Each callback compares ids, so a listener acts only for the song this row was bound
            // to.
            val listener = object : OnUploadMusicListener {
                override fun onStart(id: String) {
                    if (song.id == id) {
                        holder.itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = false
                        holder.itemView.findViewById<CircleProgressBar>(R.id.progress_circular).visible()
                    }
                }

                override fun onProgress(id: String, percentage: Float) {
                    if (id == song.id) {
                        // The update is posted to the row view so it runs on the UI thread. The
                        // fraction is scaled, so 0.42 becomes 42.
                        holder.itemView.post { holder.itemView.findViewById<CircleProgressBar>(R.id.progress_circular).progress = percentage * 100 }
                    }
                }

                override fun onSuccess(id: String) {
                    if (id == song.id) {
                        // The song is removed by id rather than by the bound position, because
                        // earlier removals may have shifted positions.
                        remove(song.id)
                        ToastUtil.showInfo("上传成功")
                    }
                }

                override fun onError(id: String, error: String) {
                    if (id == song.id) {
                        holder.itemView.post {
                            holder.itemView.findViewById<ImageView>(R.id.iv_status).isEnabled = true
                            holder.itemView.findViewById<CircleProgressBar>(R.id.progress_circular).gone()
                            ToastUtil.showError(error)
                            // The position is looked up again and the row rebound, so the view
                            // reflects current state even if the list changed.
                            val position = dataList.indexOfFirst {
                                it.id == id
                            }
                            if (position != -1) {
                                notifyItemChanged(position)
                            }
                            captureException(error)
                        }
                    }
                }
            }
            viewModel.addUploadMusicListener(listener)
            // The listener goes in the untagged slot, which is separate from the keyed slot that
            // holds the thumbnail subscription.
            holder.itemView.tag = listener
            // Taps are ignored while this song is uploading, so one tap cannot start a second
            // upload.
            holder.itemView.setOnClickListener { view ->
                if (viewModel.isUploading(song.id)) {
                    return@setOnClickListener
                }
                viewModel.uploadMusicAsync(song)
            }
            holder.itemView.findViewById<ImageView>(R.id.iv_play_status)
                    .imageResource = if (viewModel.playMusic?.id == song.id) R.mipmap.music_suspend else R.mipmap.music_play
            holder.itemView.findViewById<RoundedImageView>(R.id.iv_album_art)
                    .onClick {
                        // Audio mixing is stopped before the preview starts, so the two do not
                        // play at once.
                        LiveCenter.audioMixingMgr.stop()
                        viewModel.playMusic(song)
                    }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // The cast relies on onBindViewHolder having stored the listener as the tag.
            // Unregistering it stops a reused view from getting events for its old song.
            viewModel.removeUploadMusicListener(holder.itemView.tag as OnUploadMusicListener)
        }

        /**
         * Removes the first song with a matching id through the position overload. If no song
         * matches, for example after it was already removed, nothing happens.
         */
        fun remove(id: String) {
            val position = dataList.indexOfFirst {
                it.id == id
            }
            if (position != -1) {
                remove(position)
            }
        }
    }
}
