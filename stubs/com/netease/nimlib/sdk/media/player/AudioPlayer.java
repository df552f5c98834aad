// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.media.player.AudioPlayer: plays a file
// path or url through android.media.MediaPlayer and reports to the OnPlayListener on the main thread.
package com.netease.nimlib.sdk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class AudioPlayer {
    private static final int PROGRESS_INTERVAL = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String dataSource;
    private OnPlayListener listener;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            MediaPlayer p = player;
            if (p != null && p.isPlaying()) {
                if (listener != null) {
                    listener.onPlaying(p.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public AudioPlayer(Context context, String dataSource, OnPlayListener listener) {
        this(context);
        this.dataSource = dataSource;
        this.listener = listener;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }

    public OnPlayListener getOnPlayListener() {
        return listener;
    }

    public void start(int audioStreamType) {
        stopInternal();
        if (dataSource == null) {
            return;
        }
        final MediaPlayer p = new MediaPlayer();
        player = p;
        try {
            p.setAudioStreamType(audioStreamType);
            p.setDataSource(dataSource);
            p.setOnPreparedListener(mp -> {
                if (player != mp) return;
                mp.start();
                if (listener != null) listener.onPrepared();
                handler.post(progress);
            });
            p.setOnCompletionListener(mp -> {
                if (player != mp) return;
                stopInternal();
                if (listener != null) listener.onCompletion();
            });
            p.setOnErrorListener((mp, what, extra) -> {
                if (player != mp) return true;
                stopInternal();
                if (listener != null) listener.onError("MediaPlayer error " + what + "/" + extra);
                return true;
            });
            p.prepareAsync();
        } catch (Exception e) {
            stopInternal();
            if (listener != null) listener.onError(e.toString());
        }
    }

    public void stop() {
        if (player != null) {
            stopInternal();
            if (listener != null) listener.onInterrupt();
        }
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public void seekTo(int msec) {
        if (player != null) player.seekTo(msec);
    }

    private void stopInternal() {
        handler.removeCallbacks(progress);
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (IllegalStateException ignored) {
            }
            p.release();
        }
    }
}
