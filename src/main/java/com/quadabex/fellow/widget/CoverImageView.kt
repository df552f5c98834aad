/*
 * Displays an attachment's cover: an image, a video thumbnail with a centred play icon, or a voice
 * background with an audio player on top. The three child views are created and added once, when
 * the layout is built. setAttachment only toggles their visibility and loads content. It also
 * computes a target size so Glide decodes no more pixels than the display box needs.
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
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlin.math.max
import kotlin.math.min

//展示图片/视频封面图
class CoverImageView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /**
     * -1 is MATCH_PARENT, so the image fills the layout and crops to cover it.
     */
    val imageView = ImageView(context).apply {
        layoutParams = LayoutParams(-1, -1)
    }.also { addView(it) }
        .apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /**
     * The 50dp play icon is centred and added after imageView, so it draws on top.
     */
    val iconVideo = ImageView(context).apply {
        layoutParams = LayoutParams(50.dp, 50.dp).apply {
            addRule(CENTER_IN_PARENT)
        }
    }.also { addView(it) }
        .also { it.setImageResource(R.mipmap.video_icon_play) }
    // 语音控件
    val audioView = ServiceAudioView(context, null).apply {
        // -2 is WRAP_CONTENT. This view is added last, so it sits above both the image and the
        // play icon.
        layoutParams = LayoutParams(-2, -2).apply {
            addRule(CENTER_IN_PARENT)
        }
    }.also {
        addView(it)
    }


    fun setAttachment(attachment: Attachment, displayWidth: Int, displayHeight: Int) {
        iconVideo.goneIf(!attachment.isVideo)
        val scaleW = displayWidth.toFloat() / attachment.width
        val scaleH = displayHeight.toFloat() / attachment.height
        // scale makes the attachment cover the display box but never enlarges it. For example,
        // 2000x1000 in a 400x300 box gives scaleW 0.2, scaleH 0.3 and scale 0.3, so 600x300. A
        // 200x100 image gets min(1, 3) = 1 and stays at 200x100.
        val scale = min(1f, max(scaleW, scaleH))
        val scaledW = attachment.width.toFloat() * scale
        val scaledH = attachment.height.toFloat() * scale
        val showWidth: Float
        val showHeight: Float
        // Shapes longer than 3:1 either way fall back to the exact display size. For example,
        // 600x300 is 2:1 and keeps its scaled size, while 1200x300 is 4:1 and uses displayWidth x
        // displayHeight.
        if (scaledW / scaledH > 3) { // 图片比例过大，使用展开比例。
            showWidth = displayWidth.toFloat()
            showHeight = displayHeight.toFloat()
        } else if (scaledH / scaledW > 3) {
            showWidth = displayWidth.toFloat()
            showHeight = displayHeight.toFloat()
        } else {
            showWidth = scaledW
            showHeight = scaledH
        }
        if (attachment.isAudio) {
            // 音频
            imageView.setImageResource(R.mipmap.voice_bg)
            audioView.visible()
            // A missing URL or duration is replaced with a default rather than passed as null.
            audioView.audio = Pair(attachment.validUrl ?: "", attachment.duration ?: 0)
        } else {
            audioView.gone()
            // Videos load their thumbnail and other attachments load their URL. override asks
            // Glide to decode at showWidth x showHeight, truncated to whole pixels.
            GlideUtil.loadImage(
                    context,
                    imageView,
                    if (attachment.isVideo) attachment.thumbnail ?: "" else attachment.validUrl
                    ?: "", "hd", 0,
                    options = RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .override(showWidth.toInt(), showHeight.toInt())
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }
}
