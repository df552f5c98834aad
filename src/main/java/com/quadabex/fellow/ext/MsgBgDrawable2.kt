/*
 * Draws a message bubble with a single border and a fill, styled either by colour strings or by
 * two Drawables. Both decorate overloads replace only their own inputs, then rebuild the paints in
 * setShaders and invalidate; onBoundsChange rebuilds them for a new size. An image, when set, wins
 * over colours: bgImage is rasterised into a BitmapShader for the fill, and borderImage is drawn
 * in place of strokePaint. draw either fills the whole shape when there is no border, or paints
 * the border and then clears and fills a shape inset by STROKE_WIDTH.
 */
package com.quadabex.fellow.ext

import android.graphics.Bitmap
import android.graphics.BitmapShader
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

class MsgBgDrawable2 : Drawable() {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)


    private var bgColors = intArrayOf()
    private var borderColors = intArrayOf()
    private val STROKE_WIDTH = 1F.dp
    /**
     * This radius is used for three corners; in draw the top-left corner is always the literal 4F.
     */
    private var cornerRadius = 20F.dp


    private var bgImage: Drawable? = null
    private var borderImage: Drawable? = null
    fun decorate(bgColors: List<String>?, borderColors: List<List<String>>?) {
        try {
            this.bgColors = bgColors?.map { Color.parseColor(it) }?.toIntArray() ?: intArrayOf()
            // Only the first inner list is kept, so there is at most one border. Any parse failure
            // clears both arrays.
            this.borderColors = borderColors?.firstOrNull()?.map { Color.parseColor(it) }?.toIntArray() ?: intArrayOf()
        } catch (e: Exception) {
            this.bgColors = intArrayOf()
            this.borderColors = intArrayOf()
        }
        setShaders()
        invalidateSelf()
    }

    /**
     * The colour arrays are left untouched, so passing null images falls back to colours set
     * earlier by the other overload.
     */
    fun decorate(bgImage: Drawable?, borderImage: Drawable?) {
        this.bgImage = bgImage
        this.borderImage = borderImage
        setShaders()
        invalidateSelf()
    }


    private fun setShaders() {
        if (bounds.width() * bounds.height() == 0) return
        strokePaint.apply {
            // Several colours give a horizontal gradient. Otherwise the shader is cleared, because
            // a Paint shader overrides its color, and the first colour or 0 is used.
            if (borderColors.size > 1) shader = LinearGradient(
                0F,
                0F,
                bounds.width().toFloat(),
                0f,
                borderColors,
                null, Shader.TileMode.CLAMP
            ) else {
                color = borderColors.firstOrNull() ?: 0
                shader = null
            }
        }
        // The image is drawn into a bitmap sized right by bottom, and the shader maps its pixels
        // one-to-one onto canvas coordinates. setBounds changes the bounds of the passed Drawable
        // itself.
        bgImage?.apply {
            val outerBounds = this@MsgBgDrawable2.bounds
            val bitmap = Bitmap.createBitmap(outerBounds.right, outerBounds.bottom, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            setBounds(0, 0, bitmap.width, bitmap.height)
            draw(canvas)
            fillPaint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        } ?: run {
            fillPaint.apply {
                if (bgColors.size > 1) shader = LinearGradient(
                    0F,
                    0F,
                    bounds.width().toFloat(),
                    0f,
                    bgColors,
                    null, Shader.TileMode.CLAMP
                ) else {
                    color = bgColors.firstOrNull() ?: 0x17FFFFFF
                    shader = null
                }
            }
        }

    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        setShaders()
    }

    override fun draw(canvas: Canvas) {
        val path = Path().apply {
            addRoundRect(
                RectF(0F, 0F, bounds.right.toFloat(), bounds.bottom.toFloat()),
                floatArrayOf(
                    4F, 4F,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius
                ), Path.Direction.CW
            )
        }
        // Without any border the fill covers the full shape and nothing is erased.
        if (borderColors.isEmpty() && borderImage == null) {
            canvas.drawPath(path, fillPaint)
        } else {
            // The border image is rasterised again on every draw and copied at the same size.
            borderImage?.apply {
                val outerBounds = this@MsgBgDrawable2.bounds
                val bitmap = Bitmap.createBitmap(outerBounds.right, outerBounds.bottom, Bitmap.Config.ARGB_8888)
                val bitmapCanvas = Canvas(bitmap)
                setBounds(0, 0, bitmap.width, bitmap.height)
                draw(bitmapCanvas)
                canvas.drawBitmap(
                    bitmap,
                    Rect(0, 0, bitmap.width, bitmap.height),
                    RectF(0F, 0F, outerBounds.right.toFloat(), outerBounds.bottom.toFloat()), Paint()
                )
            } ?: run {
                canvas.drawPath(path, strokePaint)
            }
            // The inner shape is inset by one STROKE_WIDTH with its radius reduced by the same
            // amount, so the border shows as a band STROKE_WIDTH wide with matching curves.
            val p = Path().apply {
                val r = cornerRadius - STROKE_WIDTH
                addRoundRect(
                    RectF(
                        STROKE_WIDTH,
                        STROKE_WIDTH,
                        bounds.right - STROKE_WIDTH,
                        bounds.bottom - STROKE_WIDTH
                    ),
                    floatArrayOf(
                        4F, 4F,
                        r, r,
                        r, r,
                        r, r
                    ), Path.Direction.CW
                )
            }
            // Erasing the inner shape first keeps a translucent fill from blending with the border
            // drawn under it.
            canvas.drawPath(p, eraserPaint)
            canvas.drawPath(p, fillPaint)
        }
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
