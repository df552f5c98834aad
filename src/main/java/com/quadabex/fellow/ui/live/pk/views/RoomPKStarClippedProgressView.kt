/*
 * Draws a left-to-right blue gradient bar, clipped to a four-sided shape whose right edge slants
 * inward toward the bottom. clipWidth moves that right edge left, so it sets how much of the bar
 * is hidden. The gradient is rebuilt to the view's width when the layout changes, and the clip
 * shape is rebuilt on every draw.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import com.quadabex.fellow.ext.dp

class RoomPKStarClippedProgressView(context: Context) : View(context) {
    var clipWidth: Float = 0f
        set(value) {
            // Redraw only when the value actually changes.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var clipPath = Path()

    val paint = Paint()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The gradient spans the current width, so it is recreated only when the bounds change.
        if (changed) {
            paint.shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                intArrayOf(Color.parseColor("#FF11389C"), Color.parseColor("#FF40A4F3")),
                null,
                Shader.TileMode.CLAMP
            )
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        clipPath.moveTo(0f, 0f)
        // With width 200 and clipWidth 50, the top right corner is at x = 150 and the bottom right
        // at 150 minus 3dp, which gives the slanted end.
        clipPath.lineTo(width.toFloat() - clipWidth, 0f)
        clipPath.lineTo(width.toFloat() - 3.dp - clipWidth, height.toFloat())
        clipPath.lineTo(0f, height.toFloat())
        clipPath.close()

        canvas.clipPath(clipPath)

        // The full rectangle is filled, but the clip leaves only the shape drawn.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
