package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max (100 unless set).
 * progress is a Float so ObjectAnimator can drive it by name ("progress").
 */
class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var current = 0f

    var max = 100f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Values outside 0..max are drawn as an empty or a full ring.
     */
    var progress: Float
        get() = current
        @JvmName("updateProgress")
        set(value) {
            setProgress(value)
        }

    /**
     * Colour of the unfilled ring.
     */
    var ringColor = 0x33ffffff
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Colour of the filled arc.
     */
    var progressColor = ContextCompat.getColor(context, R.color.mainColor)
        set(value) {
            field = value
            invalidate()
        }

    var ringWidth = 2f.dp
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()

    fun setProgress(progress: Float) {
        current = progress
        invalidate()
    }

    fun setProgress(progress: Int) {
        setProgress(progress.toFloat())
    }

    fun setProgress(progress: Float, max: Int) {
        this.max = max.toFloat()
        setProgress(progress)
    }

    fun setProgress(progress: Int, max: Int) {
        setProgress(progress.toFloat(), max)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.strokeWidth = ringWidth
        val half = ringWidth / 2
        oval.set(
            paddingLeft + half, paddingTop + half,
            width - paddingRight - half, height - paddingBottom - half
        )
        // Keep the ring round inside a non-square view.
        val size = minOf(oval.width(), oval.height())
        oval.inset((oval.width() - size) / 2, (oval.height() - size) / 2)

        paint.color = ringColor
        canvas.drawArc(oval, 0f, 360f, false, paint)

        val fraction = if (max > 0f) (current / max).coerceIn(0f, 1f) else 0f
        if (fraction > 0f) {
            paint.color = progressColor
            canvas.drawArc(oval, -90f, 360f * fraction, false, paint)
        }
    }
}
