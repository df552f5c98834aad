/*
 * A ServiceAudioView that only replaces the layout with the small audio item and keeps everything
 * else from its parent.
 */
package com.quadabex.fellow.ui.service

import android.content.Context
import android.util.AttributeSet

import com.quadabex.taowo.R

class ServiceThumbAudioView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?)
    : ServiceAudioView(context, attributeSet) {

    override val layout: Int
        get() = R.layout.item_audio_view_small
}
