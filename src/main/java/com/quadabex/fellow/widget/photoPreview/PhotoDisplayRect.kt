package com.quadabex.fellow.widget.photoPreview

import android.graphics.RectF

/**
 * Where an image of the given size shows in a container of the given size when fitted and
 * centred, as PhotoView shows it (FIT_CENTER). An unknown image size fills the container.
 */
class PhotoDisplayRect(private val imageWidth: Int, private val imageHeight: Int,
                       private val containerWidth: Int, private val containerHeight: Int) {

    fun getDisplayRect(): RectF {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return RectF(0f, 0f, containerWidth.toFloat(), containerHeight.toFloat())
        }
        val scale = minOf(containerWidth.toFloat() / imageWidth, containerHeight.toFloat() / imageHeight)
        val width = imageWidth * scale
        val height = imageHeight * scale
        val left = (containerWidth - width) / 2
        val top = (containerHeight - height) / 2
        return RectF(left, top, left + width, top + height)
    }
}
