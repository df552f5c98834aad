package com.quadabex.fellow.widget.photoPreview

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.github.chrisbanes.photoview.PhotoView
import com.quadabex.fellow.ui.service.ServiceAudioView
import com.quadabex.sm.widget.photoPreview.SmMedia
import com.quadabex.taowo.R

/**
 * An audio page of PhotoPreviewDialog: the voice background with a play button in the middle.
 * Playback goes through ServiceAudioPlayerManager, which the dialog stops on page changes.
 */
class PreviewAudioView(context: Context) : FrameLayout(context) {
    @JvmField
    val photoView = PhotoView(context)
    private val audioView = ServiceAudioView(context, null)

    init {
        with(photoView) {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        addView(photoView)

        audioView.layoutParams = LayoutParams(-2, -2, Gravity.CENTER)
        addView(audioView)
    }

    fun setMedia(media: SmMedia, cached: Bitmap?, fragment: DialogFragment?) {
        photoView.setImageResource(R.mipmap.voice_bg)
        // A missing URL is passed as an empty string.
        audioView.audio = Pair(media.url ?: "", media.duration)
    }
}
