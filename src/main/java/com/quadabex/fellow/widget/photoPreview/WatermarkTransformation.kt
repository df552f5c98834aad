/*
 * Glide bitmap transformation that copies the image onto a new ARGB_8888 bitmap of the same size
 * and draws white, gray-shadowed text right-aligned near its bottom-right corner. Sizes and
 * margins are given for a screen-width image and scaled to the bitmap width.
 */
package com.quadabex.fellow.widget.photoPreview

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class WatermarkTransformation(var text: String, var mark: Bitmap,
                              var displayWidth: Int = Resources.getSystem().displayMetrics.widthPixels) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // Ratio of bitmap width to screen width; a 2160-pixel image on a 1080-pixel screen gives
        // 2, so text is 64 pixels high and sits 64 pixels from the right and bottom edges.
        var scale = width * 1.0f / displayWidth
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(toTransform, 0f, 0f, null)
        val paint = Paint()
        paint.color = Color.WHITE
        paint.textSize = 32 * scale
        paint.textAlign = Paint.Align.RIGHT
        paint.setShadowLayer(5.0f, 0.0f, 1.0f, Color.GRAY)
        canvas.drawText("${text}", width - 32 * scale, height - 32 * scale, paint)
        if (text.isNotEmpty()) //显示文字，就显示定制的
            canvas.drawText("\u730e\u5fc3APP", width - 32 * scale, height - 72 * scale, paint)
        paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.GRAY)
        canvas.save()
        canvas.restore()
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {}

}
