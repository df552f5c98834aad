// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.media.record.AudioRecorder: records the
// microphone to a file in the app's cache through android.media.MediaRecorder and reports to the
// IAudioRecordCallback on the main thread.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

public class AudioRecorder {
    private final Context context;
    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private long endTime;
    // A recording stopped at the max duration waits here for handleEndRecord.
    private File pending;

    private final Runnable maxReached = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) return;
            stopRecorder();
            pending = file;
            callback.onRecordReachedMaxTime(maxDuration);
        }
    };

    /** maxDuration in seconds. */
    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.recordType = recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
    }

    public void startRecord() {
        if (recorder != null) return;
        pending = null;
        callback.onRecordReady();
        file = new File(context.getCacheDir(), "audio_" + System.currentTimeMillis() + recordType.getFileSuffix());
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (recordType == RecordType.AAC) {
                r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            file.delete();
            callback.onRecordFail();
            return;
        }
        recorder = r;
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(maxReached, maxDuration * 1000L);
        callback.onRecordStart(file, recordType);
    }

    /** Ends the recording: cancel drops the file, otherwise onRecordSuccess gets it. */
    public void completeRecord(boolean cancel) {
        if (recorder == null) return;
        stopRecorder();
        finish(file, !cancel);
    }

    /** Ends the recording, or the one stopped at the max duration; duration in milliseconds. */
    public void handleEndRecord(boolean isSuccess, int duration) {
        if (recorder != null) {
            completeRecord(!isSuccess);
        } else if (pending != null) {
            File f = pending;
            pending = null;
            finish(f, isSuccess);
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public int getCurrentRecordMaxAmplitude() {
        try {
            return recorder == null ? 0 : recorder.getMaxAmplitude();
        } catch (Exception e) {
            return 0;
        }
    }

    public void destroyAudioRecorder() {
        if (recorder != null) {
            stopRecorder();
            file.delete();
        }
        pending = null;
    }

    private void stopRecorder() {
        handler.removeCallbacks(maxReached);
        endTime = SystemClock.elapsedRealtime();
        MediaRecorder r = recorder;
        recorder = null;
        try {
            r.stop();
        } catch (Exception ignored) {
        }
        r.release();
    }

    private void finish(File f, boolean success) {
        if (success && f.exists()) {
            callback.onRecordSuccess(f, endTime - startTime, recordType);
        } else {
            f.delete();
            callback.onRecordCancel();
        }
    }
}
