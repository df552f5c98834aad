package com.quadabex.fellow.widget.photoPreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.widget.photoPreview.SmMedia

/**
 * An image page of PhotoPreviewDialog: one zoomable PhotoView filling the page.
 */
class PreviewPhotoView(context: Context) : FrameLayout(context) {
    @JvmField
    val photoView = PhotoView(context)

    init {
        with(photoView) {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        addView(photoView)
    }

    fun setMedia(media: SmMedia, cached: Bitmap?, fragment: DialogFragment?) {
        var options = RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .override(Target.SIZE_ORIGINAL)

        if (cached != null) {
            // The bitmap the dialog opened from is shown until the full image arrives.
            options = options.placeholder(BitmapDrawable(resources, cached))
        }

        media.waterMark?.let {
            // The transformation draws only the text, so the mark bitmap is a blank pixel.
            options = options.transform(WatermarkTransformation(it, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)))
        }

        GlideUtil.loadPhoto(context, photoView, media.url, "hd", null, options)
    }
}
