/*
 * A tooltip-style bubble: a rounded, bordered dark label with a small triangle pointing up from
 * near its right end. The constructor stacks both children in the frame and pushes the label down
 * by the arrow's height. refresh replaces the label's text. The arrow paints its fill and border
 * in the same two colours the label uses, so the two read as one shape.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.strokeBtn

class Noble3MTipView : FrameLayout {

    private val tv: TextView

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
            val borderColor = Color.parseColor("#FFD5BC")
            val bgColor = Color.parseColor("#4B3E37")
             tv = TextView(context).apply {
                setPadding(10.dp, 4.dp, 10.dp, 5.dp)
                background = 7.dp.strokeBtn(borderColor, 1, bgColor)
                textSize = 10f
                setTextColor(Color.WHITE)
            }

            LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                // The 9dp margin clears the 9dp-tall arrow. Subtracting one pixel makes the
                // arrow's base overlap the label's top edge, so no gap shows between them.
                topMargin = 9.dp - 1
                addView(tv, this)
            }

            // The arrow is 18dp wide and 9dp high, pinned to the top right and inset 10dp from the
            // right edge.
            LayoutParams(18.dp, 9.dp).apply {
                gravity = Gravity.RIGHT
                rightMargin = 10.dp
                addView(ArrowView(context), this)
            }
    }


    fun refresh(text : String) {
        // The text is parsed as HTML, so inline markup in the string styles the tip.
        tv.text = Html.fromHtml(text)
    }

    private inner class ArrowView(context: Context) : View(context) {

        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 1f
        }

        /**
         * The same triangle is drawn twice. First it is closed and filled with the label
         * background. Then it is rebuilt without closing and stroked in the border colour, so only
         * the two slanted sides get a border and the base stays open onto the label.
         */
        override fun onDraw(canvas: Canvas) {
            paint.style = Paint.Style.FILL
            paint.color = 0xFF4B3E37.toInt()
            reConfigPath()
            path.close()
            canvas.drawPath(path, paint)

            paint.style = Paint.Style.STROKE
            paint.color = 0xFFFFD5BC.toInt()
            reConfigPath()
            canvas.drawPath(path, paint)
        }

        /**
         * The path runs from bottom-left to top-centre to bottom-right of the measured size. For
         * 18dp by 9dp, the apex is at (9dp, 0).
         */
        private fun reConfigPath() {
            path.reset()
            path.moveTo(0f, measuredHeight.toFloat())
            path.lineTo(measuredWidth / 2f, 0f)
            path.lineTo(measuredWidth.toFloat(), measuredHeight.toFloat())
        }
    }
}
