/*
 * A LengthFilter caps typing at figures digits, and selection changes pin the caret to the end. A
 * TextWatcher passes each change to the listener and redraws, and onDraw draws only the cells,
 * never the EditText's own text or cursor. Changing figures replaces the filter and redraws with
 * the new number of cells.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R

/**
 * Entry of a code of `figures` digits, drawn as one cell per digit with a line under it (the
 * next cell to fill is underlined in the main colour). The listener hears every change and, once
 * all digits are in, onInputCompleted.
 */
class VerificationCodeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnVerificationCodeChangedListener {
        fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int)

        /**
         * Called right after onVerCodeChanged, from the same change, whenever the text is at least
         * figures long, so it can fire more than once for one code.
         */
        fun onInputCompleted(s: CharSequence?)
    }

    /**
     * Number of digits in the code.
     */
    var figures = 6
        set(value) {
            field = value
            // This replaces the whole filters array, so any other filter is dropped; text already
            // longer than the new limit is not cut, because filters only act on new input.
            filters = arrayOf(InputFilter.LengthFilter(value))
            invalidate()
        }

    /**
     * Gap in px between two cells.
     */
    var cellSpace = 10.dp

    /**
     * Only one listener is kept; setting a new one or null replaces the old one.
     */
    private var listener: OnVerificationCodeChangedListener? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // onDraw also uses the stroke width to raise the line by half of it, so the line sits
        // fully above the bottom padding.
        strokeWidth = 2f.dp
    }

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(figures))
        // The cursor and background are left off because onDraw draws its own cells and underlines
        // in their place.
        isCursorVisible = false
        isLongClickable = false
        background = null
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.onVerCodeChanged(s, start, before, count)
                if ((s?.length ?: 0) >= figures) {
                    listener?.onInputCompleted(s)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                invalidate()
            }
        })
    }

    fun setOnCodeChangedListener(listener: OnVerificationCodeChangedListener?) {
        this.listener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Digits are only typed or deleted at the end.
        val length = text?.length ?: 0
        if (selStart != length || selEnd != length) {
            // For example, a tap between the digits of "123" moves the caret back to index 3.
            setSelection(length)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The cells replace the EditText's own text drawing.
        val count = figures.coerceAtLeast(1)
        val contentWidth = width - paddingLeft - paddingRight
        // For example, 300 px of content, a cellSpace of 30 px and 6 figures give (300 - 150) / 6
        // = 25 px per cell.
        val cellWidth = (contentWidth - cellSpace * (count - 1)).toFloat() / count
        val code = text?.toString() ?: ""
        val textPaint = paint
        textPaint.color = currentTextColor
        textPaint.textAlign = Paint.Align.CENTER
        val lineY = height - paddingBottom - linePaint.strokeWidth / 2
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below the centre far enough to centre the glyphs vertically.
        val baseline = (paddingTop + (height - paddingTop - paddingBottom) / 2f) -
                (textPaint.descent() + textPaint.ascent()) / 2
        val mainColor = ContextCompat.getColor(context, R.color.mainColor)
        for (i in 0 until count) {
            val left = paddingLeft + i * (cellWidth + cellSpace)
            // Index code.length is the next empty cell, so once all figures are filled, no cell
            // gets the main colour.
            linePaint.color = if (i == code.length && isFocused) mainColor else Color.LTGRAY
            canvas.drawLine(left, lineY, left + cellWidth, lineY, linePaint)
            if (i < code.length) {
                canvas.drawText(code[i].toString(), left + cellWidth / 2, baseline, textPaint)
            }
        }
    }
}
