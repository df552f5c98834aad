/*
 * A dialog that records a voice clip of up to MAX_DURATION seconds with the NetEase recorder, lets
 * the user listen to it, and passes the result to recordCallback as a LocalMedia. One Int status
 * in recorderStatusLiveData follows NONE, RECORDER_ING, RECORDER_SUCCESS and PLAY_ING, and the
 * single status button acts according to its current value. An observer redraws the buttons, icon
 * and tip whenever the status changes. Recorder and player callbacks move the status forward,
 * while a count-down timer writes elapsed seconds into durationLiveData for the label and progress
 * bar. Closing asks for confirmation once recording has begun, and onDestroyView stops the
 * recorder, timer and player.
 */
package com.quadabex.fellow.ui.service

import android.Manifest
import android.media.AudioManager
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData

import com.luck.picture.lib.entity.LocalMedia
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.netease.nimlib.sdk.media.player.OnPlayListener
import com.netease.nimlib.sdk.media.record.AudioRecorder
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CircleProgressBar
import com.quadabex.taowo.R

import java.io.File

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class RecorderFragment : BasePresentDialog(), IAudioRecordCallback, OnPlayListener {

    companion object {
        /**
         * Counted in seconds: it is the recorder's length limit and, multiplied by 1000, the
         * timer's span in milliseconds.
         */
        const val MAX_DURATION = 60
    }

    /**
     * Lazy because requireContext needs an attached fragment; this dialog receives every record
     * callback.
     */
    private val audioRecorder by lazy { AudioRecorder(requireContext(), RecordType.AAC, MAX_DURATION, this) }
    private val audioPlayer by lazy { AudioPlayer(requireContext()) }

    /**
     * Set only by onRecordSuccess with a non-null file. Reset does not clear it; a later
     * successful recording replaces it.
     */
    private var media: LocalMedia? = null
    var recordTimer: RecordCountDownTimer? = null

    /**
     * Defaults to a no-op. It is invoked with the recorded media just before the dialog is
     * dismissed.
     */
    var recordCallback: ((LocalMedia) -> Unit) = {}

    /**
     * Holds RecorderStatus values. Callers compare them with > and >=, so the numeric order of the
     * constants matters.
     */
    var recorderStatusLiveData = MutableLiveData<Int>(RecorderStatus.NONE)
    var durationLiveData = MutableLiveData<Int>(0)

    override fun initViews() {
        super.initViews()
        bgView.setOnClickListener(null)
        View.inflate(context, R.layout.fragment_recorder, container).apply {
            clipCorner(context.dip(8))

            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                leftMargin = context.dip(35)
                rightMargin = context.dip(35)
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }

            findViewById<ImageView>(R.id.iv_close).onClick {
                onBackPress()
            }

            // 录音按钮点击状态变化
            findViewById<ImageView>(R.id.iv_recorder_status).onClick {
                // A null status matches no branch, so the tap does nothing.
                when (recorderStatusLiveData.value) {
                    RecorderStatus.NONE -> startRecorder()
                    RecorderStatus.RECORDER_ING -> stopRecorder()
                    RecorderStatus.RECORDER_SUCCESS -> startPlayAudio()
                    RecorderStatus.PLAY_ING -> stopPlayAudio()
                }
            }

            // 重置按钮点击
            findViewById<TextView>(R.id.tv_reset).onClick {
                // Reset is enabled only in RECORDER_SUCCESS. It returns the display to zero and
                // NONE but leaves the recorded file and media in place.
                durationLiveData.value = 0
                recorderStatusLiveData.value = RecorderStatus.NONE
            }

            // 录音完成按钮点击
            findViewById<TextView>(R.id.tv_complete).onClick {
                // With no recording yet, media is null, so Complete does nothing and the dialog
                // stays open.
                media?.run {
                    recordCallback.invoke(this)
                    dismissAllowingStateLoss()
                }
            }

            recorderStatusLiveData.observe(this@RecorderFragment) { status ->
                findViewById<TextView>(R.id.tv_reset).apply {
                    // A status above RECORDER_ING means SUCCESS or PLAY_ING. During playback both
                    // buttons stay visible but are disabled and faded to 0.3.
                    visibleIf(status > RecorderStatus.RECORDER_ING)
                    alpha = if (status == RecorderStatus.PLAY_ING) 0.3f else 1f
                    isEnabled = status == RecorderStatus.RECORDER_SUCCESS
                }
                findViewById<TextView>(R.id.tv_complete).apply {
                    visibleIf(status > RecorderStatus.RECORDER_ING)
                    isEnabled = status == RecorderStatus.RECORDER_SUCCESS
                    alpha = if (status == RecorderStatus.PLAY_ING) 0.3f else 1f
                }

                if (status == RecorderStatus.NONE) {
                    findViewById<ImageView>(R.id.iv_recorder_status).setImageResource(R.mipmap.voice_start)
                    findViewById<TextView>(R.id.tv_tip).text = "点击开始录制"

                } else if (status == RecorderStatus.RECORDER_ING) {
                    findViewById<ImageView>(R.id.iv_recorder_status).setImageResource(R.mipmap.voice_stop)
                    findViewById<TextView>(R.id.tv_tip).text = "录音中，点击按钮停止录制"

                } else if (status == RecorderStatus.RECORDER_SUCCESS) {
                    findViewById<ImageView>(R.id.iv_recorder_status).setImageResource(R.mipmap.voice_play)
                    findViewById<TextView>(R.id.tv_tip).text = "点击播放，试听录音"

                } else if (status == RecorderStatus.PLAY_ING) {
                    findViewById<ImageView>(R.id.iv_recorder_status).setImageResource(R.mipmap.voice_suspend)
                    findViewById<TextView>(R.id.tv_tip).text = "点击暂停"
                }
            }

            durationLiveData.observe(this@RecorderFragment) {
                // For example, 75 seconds gives m = 1 and s = 15, which shows as 1'15".
                val m = it / 60
                val s = it % 60
                findViewById<TextView>(R.id.tv_duration).text = String.format("%d'%02d\"", m, s)
                findViewById<CircleProgressBar>(R.id.progressBar).setProgress(it)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both calls check whether their engine is active first, so running them after an idle
        // session only cancels a possible timer.
        stopRecorder()
        stopPlayAudio()
    }

    override fun onBackPress() {
        val tip: String? = when {
            // 正在录制中，需要二次确认
            recorderStatusLiveData.value == RecorderStatus.RECORDER_ING -> "音频正在录制中，您确定要放弃录制吗？"

            // 已经完成录制，需要二次确认
            recorderStatusLiveData.value ?: 0 >= RecorderStatus.RECORDER_SUCCESS -> "您确定要放弃当前录制的音频吗？"

            else -> null
        }

        // An alert is built only when a tip exists. Its confirm button dismisses the dialog, and
        // cancel just closes the alert.
        val alertDialog = tip?.let {
            AlertDialog.Builder(requireContext()).setMessage(it)
                    .setPositiveButton("确定") { _, _ -> dismissAnimated() }
                    .setNegativeButton("取消", null)
                    .show()
        }

        if (alertDialog == null) {
            dismissAnimated()
        }
    }

    /**
     * The status becomes RECORDER_SUCCESS even when audioFile is null. In that case media keeps
     * its previous value.
     */
    override fun onRecordSuccess(audioFile: File?, audioLength: Long, recordType: RecordType) {
        audioFile?.also {
            media = LocalMedia().apply {
                setPath(it.path)
                setRealPath(it.absolutePath)
                setDuration(audioLength)
                setMimeType("audio/*")
            }
        }
        recorderStatusLiveData.value = RecorderStatus.RECORDER_SUCCESS
    }

    override fun onRecordReachedMaxTime(maxTime: Int) {
        // Ends the recording at the limit instead of letting it continue.
        audioRecorder.handleEndRecord(true, maxTime)
    }

    override fun onRecordStart(audioFile: File?, recordType: RecordType?) {
        recorderStatusLiveData.value = RecorderStatus.RECORDER_ING

        // Fires every 1000 ms for MAX_DURATION seconds. A fresh timer is created on each start,
        // and stopRecorder cancels it.
        recordTimer = RecordCountDownTimer(MAX_DURATION * 1000L, 1000L)
        recordTimer?.start()
    }

    override fun onPrepared() {
        recorderStatusLiveData.value = RecorderStatus.PLAY_ING
    }

    override fun onCompletion() {
        recorderStatusLiveData.value = RecorderStatus.RECORDER_SUCCESS
    }

    override fun onPlaying(curPosition: Long) {
        // 格式化时间显示
        val duration = durationLiveData.value?.minus(curPosition.toDouble() / 1000.0) ?: 0.0
        val d = Math.floor(duration).toInt()
        val s = d % 60
        val m = d / 60
        container.findViewById<TextView>(R.id.tv_duration).text = String.format("%d'%02d\"", m, s)
    }

    override fun onError(error: String?) {
    }

    override fun onInterrupt() {
    }

    override fun onRecordCancel() {}

    override fun onRecordFail() {}

    override fun onRecordReady() {}

    private fun startRecorder() {
        // Both storage and microphone access must be granted before recording starts. On denial, a
        // toast appears only when the flag passed to the second lambda is true.
        PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO), {
            audioRecorder.startRecord()
        }, { showNeverAskForSomeTip ->
            if (showNeverAskForSomeTip) {
                ToastUtil.showError("无法获得麦克风、存储权限，请到设置里面授予权限")
            }
        }
        )
    }

    private fun stopRecorder() {
        // The timer is cancelled even if the recorder had already stopped, so durationLiveData
        // keeps its last tick value.
        if (audioRecorder.isRecording()) {
            audioRecorder.completeRecord(false)
        }
        recordTimer?.cancel()
        recordTimer = null
    }

    private fun startPlayAudio() {
        // The status does not change here; it switches to PLAY_ING when onPrepared fires.
        media?.also {
            audioPlayer.setDataSource(it.path)
            audioPlayer.start(AudioManager.STREAM_MUSIC)
            audioPlayer.setOnPlayListener(this)
        }
    }

    private fun stopPlayAudio() {
        // The status is reset only if playback was running, so calling this while idle leaves the
        // status untouched.
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
            recorderStatusLiveData.value = RecorderStatus.RECORDER_SUCCESS
        }
    }

    inner class RecordCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // Elapsed seconds are the full span minus the remaining whole seconds, truncated by
            // integer division. For example, 45 300 ms left gives 60 − 45 = 15.
            durationLiveData.value = (MAX_DURATION - (millisUntilFinished / 1000)).toInt()
        }

        override fun onFinish() {}
    }

    /**
     * The constants rise in flow order. The observer and onBackPress rely on comparisons such as
     * status > RECORDER_ING.
     */
    object RecorderStatus {
        /**
         * 默认状态
         */
        const val NONE: Int = 0

        /**
         * 录音中
         */
        const val RECORDER_ING: Int = 1

        /**
         * 录音完成
         */
        const val RECORDER_SUCCESS: Int = 2

        /**
         * 播放中
         */
        const val PLAY_ING: Int = 3
    }
}
