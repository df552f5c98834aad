package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose left drawable and single line of text are centred together as one block,
 * instead of the drawable sticking to the left edge.
 */
class CenterDrawableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // The centring below starts from a left-aligned line.
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    override fun onDraw(canvas: Canvas) {
        val left = compoundDrawables[0] ?: compoundDrawablesRelative[0]
        if (left != null) {
            val textWidth = paint.measureText(text.toString())
            val contentWidth = textWidth + compoundDrawablePadding + left.intrinsicWidth
            val available = width - paddingLeft - paddingRight
            // The text is drawn from the left after the drawable; shifting the canvas by half the
            // free space centres both.
            if (contentWidth < available) {
                canvas.save()
                canvas.translate((available - contentWidth) / 2, 0f)
                super.onDraw(canvas)
                canvas.restore()
                return
            }
        }
        super.onDraw(canvas)
    }
}
