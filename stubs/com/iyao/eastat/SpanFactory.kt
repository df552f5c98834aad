// Stand-in for eastat (com.iyao.eastat), not served: only the members this app calls.
package com.iyao.eastat

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned

object SpanFactory {
    /** The text with arg set as a span over all of it; text typed at either end stays outside. */
    @JvmStatic
    fun newSpannable(source: CharSequence, arg: Any): Spannable {
        val spannable = SpannableString(source)
        spannable.setSpan(arg, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
