// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat.watcher

import android.text.Editable
import android.text.NoCopySpan
import android.text.TextWatcher
import com.iyao.eastat.span.DirtySpan

/**
 * Set on an Editable, it hears every edit of it; afterwards each span for which the predicate
 * holds, and that is a DirtySpan reporting itself dirty, is removed.
 */
class DirtySpanWatcher(private val removePredicate: (Any) -> Boolean) : TextWatcher, NoCopySpan {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        for (span in s.getSpans(0, s.length, Any::class.java)) {
            if (span is DirtySpan && removePredicate(span) && span.isDirty(s)) {
                s.removeSpan(span)
            }
        }
    }
}
