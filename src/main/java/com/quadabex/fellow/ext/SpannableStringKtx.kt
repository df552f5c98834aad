/*
 * Attaches spans to the first occurrence of a substring, including a clickable span that keeps the
 * text's own style.
 */
package com.quadabex.fellow.ext

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

fun SpannableString.setSpan(text: String, span: Any) {
    val indexOf = indexOf(text)
    // If the text is not found, the string is left unchanged.
    if (indexOf == -1) return
    // With INCLUSIVE_EXCLUSIVE, text inserted at the start of the range joins the span, and text
    // inserted at the end does not.
    setSpan(span, indexOf, indexOf + text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
}

fun SpannableString.setClickableSpan(text: String, onClick: () -> Unit) {
    setSpan(text, object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            // 不调用super，保留文字原样式（不使用链接颜色和下划线）
        }
    })
}
