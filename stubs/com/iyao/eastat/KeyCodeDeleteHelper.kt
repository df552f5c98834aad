// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat

import android.text.Selection
import android.text.Spannable
import com.iyao.eastat.span.DataBindingSpan

object KeyCodeDeleteHelper {
    /**
     * On a delete key press: when the cursor sits right after a DataBindingSpan, the span's whole
     * text is selected, so the delete that follows removes it at once, and true is returned.
     */
    @JvmStatic
    fun onDelDown(text: Spannable): Boolean {
        val start = Selection.getSelectionStart(text)
        val end = Selection.getSelectionEnd(text)
        if (start < 0 || start != end) return false
        val span = text.getSpans(0, text.length, DataBindingSpan::class.java)
            .firstOrNull { text.getSpanEnd(it) == start } ?: return false
        Selection.setSelection(text, text.getSpanStart(span), text.getSpanEnd(span))
        return true
    }
}
