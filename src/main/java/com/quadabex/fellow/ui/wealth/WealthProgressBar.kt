/*
 * Draws a rounded track, a filled part for progress as a percent, and a thumb bitmap near the fill
 * end. Setting progress redraws the view, and the height is fixed at 26dp to fit the thumb.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

/**
 * 财富等级进度条
 */
class WealthProgressBar : View {
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Decoded once on first draw and scaled to a 26dp square, the same as the measured height.
     */
    private val thumbBitmap by lazy {
        context.resources.let {
            val op = BitmapFactory.Options()
            op.outWidth = 26.dp
            op.outHeight = 26.dp
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(it, R.mipmap.ic_level_progress_thumb, op),
                26.dp, 26.dp, true
            )
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    // 当前进度
    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    init {
        linePaint.strokeWidth = 10f.dp
        linePaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        linePaint.color = 0x60FFFFFF
        canvas.drawLine(17f.dp, 13f.dp, (measuredWidth - 17f.dp), 13f.dp, linePaint)

        linePaint.color = 0xFFFFDC9E.toInt()

        // The track runs from 17dp to width minus 17dp, so a 334dp width at progress 50 fills to
        // 17 + 300 × 50 / 100 = 167dp.
        val offset = 17f.dp + (measuredWidth - 34f.dp) * progress / 100
        canvas.drawLine(17f.dp, 13f.dp, offset.toFloat(), 13f.dp, linePaint)

        canvas.drawBitmap(thumbBitmap, offset - 9f.dp, 0f, thumbPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps the width the parent resolved and fixes the height at 26dp, so the line at 13dp
        // sits in the vertical centre.
        setMeasuredDimension(measuredWidth, 26.dp)
    }
}
