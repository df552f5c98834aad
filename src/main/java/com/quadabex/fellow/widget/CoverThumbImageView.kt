/*
 * Builds a thumbnail tile that stacks a center-cropped image, a centered play icon and a centered
 * audio view, in that drawing order. setAttachment chooses what shows: audio attachments get a
 * fixed background and the audio view, while other attachments hide the audio view and load a
 * picture through GlideUtil. The play icon is shown only for videos. The requested image size is
 * derived from the attachment's own size and the display box passed in.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.ui.service.ServiceAudioView
import com.quadabex.fellow.ui.service.ServiceThumbAudioView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundColorResource
import kotlin.math.max
import kotlin.math.min

class CoverThumbImageView(context: Context, attr: AttributeSet?) : RelativeLayout(context, attr) {
    val imageView: ImageView
    val iconVideo: ImageView
    val audioView: ServiceAudioView

    init {
        this.backgroundColorResource = R.color.lightBg
        imageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

       // Added first, so the icon and audio view added afterwards draw on top of it.
       this.addView(imageView)
        iconVideo = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(45.dp, 45.dp).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
        }
        this.addView(iconVideo)
        iconVideo.setImageResource(R.mipmap.video_icon_play)
        audioView = ServiceThumbAudioView(context, null).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
            this@CoverThumbImageView.addView(this)
        }
    }

    fun setAttachment(attachment: Attachment, displayWidth: Int, displayHeight: Int) {
        this.iconVideo.goneIf(!attachment.isVideo())
        // Scales the attachment so it covers the display box, and never enlarges it. For a
        // 2000x1000 image in a 300x300 box, max(0.15, 0.3) gives 0.3, so the request is 600x300.
        val zoom = min(1f, max(displayWidth.toFloat() / attachment.width, displayHeight.toFloat() / attachment.height))
        var (w, h) = attachment.width * zoom to attachment.height * zoom
        // Very elongated images are loaded at the display size instead
        if (w / h > 3) {
            w = displayWidth.toFloat()
            h = displayHeight.toFloat()
        } else if (h / w > 3) {
            w = displayWidth.toFloat()
            h = displayHeight.toFloat()
        }
        if (attachment.isAudio()){
            imageView.setImageResource(R.mipmap.voice_bg)
            audioView.visible()
            // A null URL or duration is replaced with an empty string or 0 before being passed as
            // a pair.
            audioView.audio = (attachment.validUrl?:"" ) to (attachment.duration?:0)
        }else{
            audioView.gone()
            // Videos show their thumbnail image rather than the video URL.
            val url = (if (attachment.isVideo()) attachment.thumbnail else attachment.validUrl) ?: ""
            val options = RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(w.toInt(), h.toInt())
            GlideUtil.loadImage(context, imageView, url, "hd", 0, options)
        }

    }
}
