/*
 * Shows an image attachment, or the thumbnail of a video attachment, in a center-cropped ImageView
 * that fills a light-background layout. The init block builds and adds the ImageView.
 * setAttachment derives a decode size from the attachment's dimensions and the display box, then
 * hands the URL and options to GlideUtil.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundColorResource
import kotlin.math.max
import kotlin.math.min

class RoomMessageImageView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val imageView: ImageView

    fun setAttachment(attachment: Attachment, displayWidth: Int, displayHeight: Int) {
        // Takes the larger of the two fit ratios, capped at 1, so the image shrinks only until one
        // side matches the box and is never enlarged. Example: a 2000×1000 image in a 600×600 box
        // gives max(0.3, 0.6) = 0.6, which yields 1200×600.
        val ratio = min(1f, max(displayWidth / attachment.width.toFloat(), displayHeight / attachment.height.toFloat()))
        var newHeight = (attachment.height * ratio)
        var newWidth = (attachment.width * ratio)
        // Very long or very tall images fall back to the display size
        if (newWidth / newHeight > 3 || newHeight / newWidth > 3) {
            newWidth = displayWidth.toFloat()
            newHeight = displayHeight.toFloat()
        }

        val url = if (attachment.isVideo) {
            attachment.thumbnail
        } else {
            attachment.validUrl
        }
        // Decodes at the computed size in ARGB_8888 and keeps the transformed resource in the disk
        // cache.
        val options = RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(newWidth.toInt(), newHeight.toInt())
        // A null URL is passed on as an empty string.
        GlideUtil.loadImage(context, imageView, url.orEmpty(), "hd",
                0, options = options)
    }

    init {

        backgroundColorResource = R.color.lightBg
        imageView = ImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)

    }
}
