/*
 * Draws its image, then paints the left progress-percent of its width in a fixed colour. SRC_ATOP
 * keeps that colour only over the image's non-transparent pixels. The software layer is there so
 * the xfermode is applied against the image's own pixels.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

class NobleScalesView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs, 0) {
    constructor(context: Context) : this(context, null)

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    private val paint = Paint().apply {
        color = 0xFFFFD5BC.toInt()
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }

    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // For example, progress 40 on a 200 px wide view paints from 0 to 80 px; values above 100
        // paint past the right edge.
        canvas?.drawRect(0f, 0f, progress * measuredWidth / 100f, measuredHeight.toFloat(), paint)
    }
}
