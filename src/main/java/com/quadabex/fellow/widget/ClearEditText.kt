package com.quadabex.fellow.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.quadabex.fellow.ext.dp

/**
 * An EditText with a clear button at its end, shown while it has focus and text; a tap on the
 * button empties the field. The button is the right drawable set in the layout, or a default one.
 */
class ClearEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val clearDrawable: Drawable? =
        (compoundDrawables[2] ?: ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel))?.also {
            if (it.bounds.isEmpty) {
                val size = 18.dp
                it.setBounds(0, 0, size, size)
            }
        }

    init {
        updateClearButton()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateClearButton()
            }
        })
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateClearButton()
    }

    private fun updateClearButton() {
        val show = hasFocus() && !text.isNullOrEmpty()
        val d = compoundDrawables
        setCompoundDrawables(d[0], d[1], if (show) clearDrawable else null, d[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val clear = compoundDrawables[2]
        if (clear != null && event.action == MotionEvent.ACTION_UP) {
            // A touch within the drawable's column at the end clears the text.
            val start = width - totalPaddingRight
            if (event.x >= start && event.x <= width - paddingRight) {
                setText("")
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
