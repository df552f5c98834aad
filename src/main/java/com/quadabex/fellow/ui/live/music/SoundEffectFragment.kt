/*
 * Shows a reused SoundEffectView at the bottom of a dialog with no background mask. A view can
 * have only one parent, so initViews detaches it from any earlier parent before adding it to the
 * container.
 */
package com.quadabex.fellow.ui.live.music

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.quadabex.fellow.base.BasePresentViewDialog

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SoundEffectFragment(var soundEffectView: SoundEffectView) : BasePresentViewDialog(){
    init {
        backgroundMaskAlpha = 0f
    }

    override fun initViews(context: Context) {
        super.initViews(context)
        soundEffectView.parent?.run {
            (this as ViewGroup).removeView(soundEffectView)
        }
        container.addView(soundEffectView,RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

}
