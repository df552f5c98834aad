// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.iyao.eastat.watcher.DirtySpanWatcher

/** Makes Editables that carry the watcher over their whole text. */
class NoCopySpanEditableFactory(private val watcher: DirtySpanWatcher) : Editable.Factory() {

    override fun newEditable(source: CharSequence): Editable {
        val editable = SpannableStringBuilder.valueOf(source)
        editable.setSpan(watcher, 0, source.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE or Spanned.SPAN_PRIORITY)
        return editable
    }
}
