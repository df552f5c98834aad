package com.quadabex.fellow.util

import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Shows a long text collapsed to targetLineCount lines, ending with a suffix such as "...全部".
 * Parts of the suffix can be coloured and made clickable with suffixColor; without a click
 * listener a tap on them expands the text.
 */
class TextViewSuffixWrapper(val textView: TextView) {

    var mainContent: CharSequence = ""
        private set
    var suffix: CharSequence? = null
        private set

    /**
     * Lines kept when collapsed.
     */
    var targetLineCount = 2

    /**
     * When set, collapse/expand with animate = true run as a transition of this root.
     */
    var sceneRoot: ViewGroup? = null

    var isCollapsed = false
        private set

    private class SuffixSpan(val start: Int, val end: Int, @ColorRes val color: Int, val onClick: (() -> Unit)?)

    private val suffixSpans = ArrayList<SuffixSpan>()

    fun setMainContent(content: CharSequence) {
        mainContent = content
    }

    fun setSuffix(suffix: CharSequence) {
        this.suffix = suffix
        suffixSpans.clear()
    }

    /**
     * Colours suffix[start, end) and calls onClick when it is tapped (expands when null).
     */
    fun suffixColor(start: Int, end: Int, @ColorRes color: Int, onClick: (() -> Unit)? = null) {
        suffixSpans.add(SuffixSpan(start, end, color, onClick))
    }

    fun collapse(animate: Boolean) {
        isCollapsed = true
        // The text can only be measured once the view has a width.
        if (textView.width <= 0) {
            textView.post { if (isCollapsed) applyCollapsed(animate) }
        } else {
            applyCollapsed(animate)
        }
    }

    fun expand(animate: Boolean) {
        isCollapsed = false
        beginTransition(animate)
        textView.text = mainContent
    }

    private fun beginTransition(animate: Boolean) {
        val root = sceneRoot
        if (animate && root != null) {
            TransitionManager.beginDelayedTransition(root)
        }
    }

    private fun applyCollapsed(animate: Boolean) {
        beginTransition(animate)
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        val suffix = suffix
        if (width <= 0 || suffix.isNullOrEmpty() || layoutOf(mainContent, width).lineCount <= targetLineCount) {
            textView.text = mainContent
            return
        }
        val styledSuffix = buildSuffix(suffix)
        // Longest start of the main text that still fits together with the suffix.
        var low = 0
        var high = mainContent.length
        while (low < high) {
            val mid = (low + high + 1) / 2
            if (layoutOf(joined(mid, styledSuffix), width).lineCount <= targetLineCount) {
                low = mid
            } else {
                high = mid - 1
            }
        }
        textView.text = joined(low, styledSuffix)
        if (suffixSpans.isNotEmpty()) {
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.highlightColor = Color.TRANSPARENT
        }
    }

    private fun joined(mainLength: Int, styledSuffix: CharSequence): CharSequence {
        // A line break cut off at the end would push the suffix onto a line of its own.
        val main = mainContent.subSequence(0, mainLength).toString().trimEnd()
        return SpannableStringBuilder(main).append(styledSuffix)
    }

    private fun buildSuffix(suffix: CharSequence): CharSequence {
        val builder = SpannableStringBuilder(suffix)
        for (span in suffixSpans) {
            val start = span.start.coerceIn(0, suffix.length)
            val end = span.end.coerceIn(start, suffix.length)
            val color = ContextCompat.getColor(textView.context, span.color)
            builder.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    span.onClick?.invoke() ?: expand(true)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                    ds.isUnderlineText = false
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    @Suppress("DEPRECATION")
    private fun layoutOf(text: CharSequence, width: Int): StaticLayout {
        return StaticLayout(
            text, textView.paint, width, Layout.Alignment.ALIGN_NORMAL,
            textView.lineSpacingMultiplier, textView.lineSpacingExtra, textView.includeFontPadding
        )
    }
}
