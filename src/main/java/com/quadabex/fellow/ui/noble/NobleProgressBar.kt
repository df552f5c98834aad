package com.quadabex.fellow.ui.noble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.quadabex.fellow.ext.getDp
import com.quadabex.taowo.R

class NobleProgressBar : View {

    private val linePaint : Paint
    private val thumbPaint : Paint
    private val thumbBitmap: Bitmap by lazy {
        val resources = context.resources
        val opts = BitmapFactory.Options().apply {
            outWidth = getDp(26)
            outHeight = getDp(26)
        }
        BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_noble_thumb,
            opts)
    }
    /**
     * Not clamped; values outside 0..100 draw the bar and thumb beyond the track ends.
     */
    var progress : Int = 0
    set(value) {
        field = value
        invalidate()

    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        linePaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = getDp(10f)
            strokeCap = Paint.Cap.ROUND
        }
        thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        linePaint.color = 0x60ffffff
        // Both lines sit at 13dp, the vertical middle of the fixed 26dp height.
        canvas.drawLine(getDp(17f), getDp(13f), measuredWidth.toFloat() - getDp(17f), getDp(13f), linePaint)
        linePaint.color = 0xfffdd3be.toInt()
        // progress is a percentage of the track between the two 17dp insets
        val targetX = (measuredWidth - getDp(34f)) * progress / 100  + getDp(17f)
        canvas.drawLine(getDp(17f), getDp(13f), targetX, getDp(13f), linePaint)
        canvas.drawBitmap(thumbBitmap, targetX - getDp(9f), 0f, thumbPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width is kept from the parent's spec; height is always 26dp.
        setMeasuredDimension(measuredWidth, getDp(26))
    }
}
