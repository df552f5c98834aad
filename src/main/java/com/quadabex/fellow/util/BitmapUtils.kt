package com.quadabex.fellow.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

object BitmapUtils {

    /**
     * JPEG bytes of the bitmap, for uploading it as a .jpg file.
     */
    @JvmStatic
    fun bitmap2byteArray(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * The drawable as a bitmap, or null when there is none or it has no size. With copy false a
     * BitmapDrawable's own bitmap is returned; otherwise the drawable is drawn into a new one.
     */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable?, copy: Boolean): Bitmap? {
        drawable ?: return null
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap ?: return null
            if (!copy) return bitmap
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawable.bounds = oldBounds
        return bitmap
    }
}
