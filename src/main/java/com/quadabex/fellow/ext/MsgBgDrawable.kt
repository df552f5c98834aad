/*
 * Draws a rounded message bubble made of zero or more nested gradient border rings around a
 * gradient fill. decorate parses colour strings and rebuilds the shaders, and onBoundsChange
 * rebuilds them again because every gradient spans the current bounds. If decorate runs before the
 * drawable has a size, the shaders only appear after the first bounds change. draw paints each
 * ring as a filled rounded rectangle one STROKE_WIDTH deeper than the last, then erases and paints
 * the innermost rectangle with the fill.
 */
package com.quadabex.fellow.ext

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class MsgBgDrawable(val roundTopLeft: Boolean = false, val cornerRadius: Float = 20F.dp) : Drawable() {
    private var bgVertical = false

    /**
     * Only the top-left corner depends on roundTopLeft. Unlike the other three corners, it is not
     * reduced by the ring inset in draw.
     */
    val topLeftRadius: Float
        get() = if (roundTopLeft) cornerRadius else 4F.dp


    /**
     * Rings are filled shapes, not strokes. Each deeper ring covers the previous one except for an
     * outer band one STROKE_WIDTH wide.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)


    private var bgColors = intArrayOf()
    private var borderColors = mutableListOf<IntArray>()
    /**
     * Built from borderColors in the same order; the shader at index i is drawn i STROKE_WIDTHs in
     * from the edge.
     */
    private var borderShaders: ArrayList<LinearGradient> = arrayListOf()
    private val STROKE_WIDTH = 1F.dp


    /**
     * A single unparsable colour string makes Color.parseColor throw. That clears both colour
     * lists, so the bubble falls back to no rings and the default fill. A null bgVertical counts
     * as false.
     */
    fun decorate(bgColors: List<String>?, borderColors: List<List<String>>?, bgVertical: Boolean? = false) {
        this.borderShaders = arrayListOf()
        this.bgVertical = bgVertical ?: false
        try {
            this.bgColors = bgColors?.map { Color.parseColor(it) }?.toIntArray() ?: intArrayOf()
            this.borderColors = borderColors?.map { it.map { Color.parseColor(it) }.toIntArray() }?.toMutableList() ?: arrayListOf()
        } catch (e: Exception) {
            this.bgColors = intArrayOf()
            this.borderColors = mutableListOf()
        }
        setShaders()
        invalidateSelf()
    }


    private fun setShaders() {
        // Skips work until the drawable has a nonzero area; onBoundsChange calls this again once
        // it does.
        if (bounds.width() * bounds.height() == 0) return
        borderShaders.clear()
        borderColors.forEach { ints ->
            borderShaders.add(
                LinearGradient(
                    0F,
                    0F,
                    if (this.bgVertical) 0f else bounds.width().toFloat(),
                    if (this.bgVertical) bounds.height().toFloat() else 0f,
                    formatColors(ints, 0),
                    null, Shader.TileMode.CLAMP
                )
            )
        }
        // With no background colours, formatColors makes the fill a flat 0x17FFFFFF.
        fillPaint.shader =
            LinearGradient(0F, 0F, if (this.bgVertical) 0f else bounds.width().toFloat(), if (this.bgVertical) bounds.height().toFloat() else 0f, formatColors(bgColors, 0x17FFFFFF), null, Shader.TileMode.CLAMP)
    }

    /**
     * LinearGradient needs at least two colours, so a single colour is doubled into a solid
     * gradient, for example [c] becomes [c, c]. An empty array becomes two copies of defaultColor.
     */
    private fun formatColors(originColors: IntArray, defaultColor: Int): IntArray {
        return if (originColors.size > 1)
            originColors
        else if (originColors.size == 1) {
            intArrayOf(originColors[0], originColors[0])
        } else {
            intArrayOf(defaultColor, defaultColor)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        setShaders()
    }

    override fun draw(canvas: Canvas) {

        // With two rings, ring 1 starts one STROKE_WIDTH in and its corner radius shrinks by the
        // same amount, keeping its curves concentric with ring 0.
        borderShaders.forEachIndexed { index, linearGradient ->
            strokePaint.shader = linearGradient
            val r = index * STROKE_WIDTH
            val path = Path()
            val radius = cornerRadius - r
            path.addRoundRect(
                RectF(r, r, bounds.right - r, bounds.bottom - r),
                floatArrayOf(
                    topLeftRadius,
                    topLeftRadius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius
                ),
                Path.Direction.CW
            )
            canvas.drawPath(path, strokePaint)
        }

        val borderInset = borderShaders.size * STROKE_WIDTH
        val fillPath = Path()
        val rx = cornerRadius - borderInset
        fillPath.addRoundRect(
            RectF(borderInset, borderInset, bounds.right - borderInset, bounds.bottom - borderInset),
            floatArrayOf(
                topLeftRadius,
                topLeftRadius,
                rx,
                rx,
                rx,
                rx,
                rx,
                rx
            ),
            Path.Direction.CW
        )
        // Clearing first removes ring pixels under the fill shape, so a translucent fill is not
        // tinted by the rings beneath it.
        canvas.drawPath(fillPath, eraserPaint)
        canvas.drawPath(fillPath, fillPaint)

    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated(
        "Deprecated in Java",
        ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat")
    )
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
