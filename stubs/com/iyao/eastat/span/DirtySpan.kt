// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat.span

import android.text.Spannable

/** A span that knows when the text it covers no longer matches it. */
interface DirtySpan {
    fun isDirty(text: Spannable): Boolean
}
