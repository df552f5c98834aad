/*
 * Shows a reused MusicPlayerView in an undimmed dialog by moving it into the dialog's container,
 * and on dismissal clears the shared audio mixing manager's progress and play listeners.
 */
package com.quadabex.fellow.ui.live.music

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ui.live.LiveCenter
import org.jetbrains.anko.matchParent

class MusicPlayerDialog(var musicPlayerView: MusicPlayerView) : BasePresentViewDialog() {

    init {
        backgroundMaskAlpha = 0f
    }

    override fun initViews(context: Context) {
        super.initViews(context)
        (musicPlayerView.parent as ViewGroup?)?.removeView(musicPlayerView)
        container.addView(musicPlayerView, RelativeLayout.LayoutParams(matchParent, matchParent))
    }

    override fun onDismiss() {
        super.onDismiss()
        // Clearing both listeners stops the mixer calling back into the dismissed player view.
        LiveCenter.audioMixingMgr.removeProgressListener()
        LiveCenter.audioMixingMgr.onPlayListener = null
    }

}
