// Stand-in for VAP 2.x (com.tencent.qgame.animplayer), not served: only the members this app calls.
// Java, because callers use both `scaleType = ...` and setScaleType(...).
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.inter.IFetchResource;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;

/**
 * Plays nothing (there is no video decoder here): startPlay reports start and completion to the
 * listener on the main thread, after the current call returns, so a listener set right after
 * startPlay still hears them.
 */
public class AnimView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IAnimListener animListener;
    private IFetchResource fetchResource;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private int loop = 1;
    private boolean running;

    public AnimView(Context context) {
        this(context, null);
    }

    public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimListener(IAnimListener listener) {
        animListener = listener;
    }

    public void setFetchResource(IFetchResource resource) {
        fetchResource = resource;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType type) {
        scaleType = type;
    }

    public void setLoop(int playLoop) {
        loop = playLoop;
    }

    public void startPlay(final File file) {
        running = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                running = false;
                IAnimListener listener = animListener;
                if (listener == null) {
                    return;
                }
                if (file == null || !file.exists()) {
                    listener.onFailed(-1, "file not found: " + file);
                    return;
                }
                listener.onVideoStart();
                listener.onVideoComplete();
            }
        });
    }

    public void stopPlay() {
        running = false;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
