// Stand-in for CircleView (com.mikhaellopez.circleview), not served: only the members this app calls.
package com.mikhaellopez.circleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A filled circle, as large as fits the view and centred in it. */
class CircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    // Callers use both the property and setCircleColor(), so the accessors get other JVM names.
    var circleColor: Int
        @JvmName("circleColor") get() = paint.color
        @JvmName("circleColor") set(value) {
            paint.color = value
            invalidate()
        }

    fun setCircleColor(color: Int) {
        circleColor = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val radius = minOf(w, h) / 2f
        if (radius <= 0f) return
        canvas.drawCircle(paddingLeft + w / 2f, paddingTop + h / 2f, radius, paint)
    }
}
