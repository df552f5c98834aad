/*
 * Draws a horizontal progress track of order statuses. Each status gets a 50dp slot with a dot and
 * a label beneath it, and lines join adjacent dots. Marked statuses use mainColor for their label,
 * dot and incoming line. Setting status requests a new measure, because the height depends on
 * whether the list is empty, and a redraw.
 */
package com.quadabex.fellow.ui.msg.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.model.Order
import com.quadabex.taowo.R

import kotlin.math.max

class ChatServiceStatusListView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        textSize = 12f
        setPadding(20.dp, 0, 20.dp, 0)
    }

    var status: List<Order.Status>? = null
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is forced to exactly 50dp when there are statuses and to 0 otherwise, whatever
        // height the parent allows.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(if (status.isNullOrEmpty().not()) 50.dp else 0, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas ?: return
        val status = status ?: return
        if (status.isEmpty()) {
            return
        }
        val itemWidth = 50f.dp
        // Spreads the leftover width evenly between slots. For example, a width of 335dp with 20dp
        // padding on each side and 3 items gives (335 - 150 - 40) / 2 = 72.5dp. max(1, …) avoids
        // dividing by zero when there is a single item.
        val itemSpace = (width - itemWidth * status.size - paddingStart - paddingEnd) / max(1, status.size - 1)
        var left = paddingStart + 0f.dp
        for ((index, item) in status.withIndex()) {
            canvas.save()
            // Uses the TextView's own paint, centring each label on the slot's centre with a bold
            // face.
            paint.apply {
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
                color = if (item.mark) {
                    resources.getColor(R.color.mainColor)
                } else {
                    resources.getColor(R.color.lightText)
                }
            }
            val center = left + itemWidth / 2
            canvas.drawText(item.text,
                    center.toFloat(), 38f.dp, paint)
            //draw round rect
            //draw lines
            paint.color = if (item.mark) {
                resources.getColor(R.color.mainColor)
            } else {
                resources.getColor(R.color.dotGray)
            }
            // The dot is a 7dp round rect spanning y 10dp to 17dp, which makes a circle whose
            // centre lies on lineY at 13.5dp.
            val dotWidth = 7f.dp
            val dotLeft = center - dotWidth / 2
            val dotRight = center + dotWidth / 2
            val lineY = 13.5f.dp

            canvas.drawRoundRect(dotLeft, 10f.dp, dotRight, 17f.dp, dotWidth / 2, dotWidth / 2, paint)
            if (index > 0) {
                // One gap plus one slot width left of this centre is the previous dot's centre, so
                // the line joins the two dots in this item's colour.
                val lineLeft = center.toFloat() - itemSpace - itemWidth
                canvas.drawLine(lineLeft, lineY, center.toFloat(), lineY, paint)
            }
            left += (itemWidth + itemSpace)
            canvas.restore()
        }
    }

}
