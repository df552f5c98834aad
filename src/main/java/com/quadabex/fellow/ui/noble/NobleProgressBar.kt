/*
 * A horizontal progress track with an image thumb. onDraw paints a translucent full-length line,
 * then a coloured line up to the progress point, then the thumb bitmap at that point. Setting
 * progress triggers a redraw. onMeasure keeps the parent-given width but fixes the height to the
 * thumb's 26dp.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

class NobleProgressBar : View {

    private val linePaint : Paint
    private val thumbPaint : Paint
    /**
     * Decoded only on first draw and then kept. It is always scaled to 26dp square, whatever the
     * source image size.
     */
    private val thumbBitmap: Bitmap by lazy {
        val resources = context.resources
        val opts = BitmapFactory.Options().apply {
            outWidth = 26.dp
            outHeight = 26.dp
        }
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_noble_thumb,
            opts), 26.dp, 26.dp, true)
    }
    /**
     * Read as a percentage. Values below 0 or above 100 are stored as given and place the fill end
     * and thumb beyond the track ends.
     */
    var progress : Int = 0
    set(value) {
        field = value
        invalidate()

    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        linePaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 10f.dp
            strokeCap = Paint.Cap.ROUND
        }
        thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        linePaint.color = 0x60ffffff
        // The track spans from 17dp to the width minus 17dp, on the 13dp line that is the middle
        // of the 26dp height.
        canvas.drawLine(17f.dp, 13f.dp, measuredWidth.toFloat() - 17f.dp, 13f.dp, linePaint)
        linePaint.color = 0xfffdd3be.toInt()
        // progress is a percentage of the track between the two 17dp insets
        val targetX = (measuredWidth - 34f.dp) * progress / 100  + 17f.dp
        // With a width of 334dp and a progress of 50, targetX = 300dp × 50 / 100 + 17dp = 167dp,
        // so the filled line stops mid-track.
        canvas.drawLine(17f.dp, 13f.dp, targetX, 13f.dp, linePaint)
        // The 26dp bitmap's left edge is 9dp before the progress point, so its centre sits 4dp to
        // the right of it. A top of 0 makes it fill the view's height.
        canvas.drawBitmap(thumbBitmap, targetX - 9f.dp, 0f, thumbPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is forced to 26dp to fit the thumb, whatever the parent asked for, while the
        // width measured by super is kept.
        setMeasuredDimension(measuredWidth, 26.dp)
    }
}
