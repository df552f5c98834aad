/*
 * Shows an HTML message with a badge row laid over its first line, indenting only that line by the
 * row's width. The `text` setter renders the HTML and applies the indent, the `user` setter fills
 * the badges, and a layout listener reapplies the indent whenever the badge row's width changes.
 */
package com.quadabex.fellow.ui.live.adapter

import android.content.Context
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_badges_text.view.*
import org.jetbrains.anko.imageResource

class TextBadgesView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var text: String = ""
        set(value) {
            field = value
            txtContent.setHtml(value)
            fixLeadingMargin()
        }

    /**
     * Unlike RoomChatBadgesView, null is passed down too, which hides the mystery, lord, ally and
     * PK icons. The indent is not redone here; the layout listener does it once the badge width
     * changes.
     */
    var user: User? = null
        set(value) {
            field = value
            viewUserTags.user = value

            txtTopBadge.badges = value?.badges

            imgMystery.goneIf(value?.is_mystery != true)

            val lordLevel = LordLevel.from(value?.room_extra?.lord?.level)?.iconBadge ?: 0
            iconLord.goneIf(lordLevel == 0)
            iconLord.imageResource = lordLevel
            iconLordAlly.visibleIf(value?.room_extra?.lord?.ally == true)

            iconPKMVP.visibleIf(value?.room_extra?.pk_mvp == true)
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_room_badges_text, this)
        // Fires only on a width change, e.g. 0 to 120 px after the badges first lay out.
        viewBadges.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            // Posted: a change made inside the list's layout pass would not be measured again.
            if (right - left != oldRight - oldLeft) post { fixLeadingMargin() }
        }
    }

    /**
     * Returns without indenting when the text is not spanned. A SpannedString is copied into a
     * SpannableString so spans can be edited, which is why the result is written back to
     * `content.text`.
     */
    private fun fixLeadingMargin() {
        val content = txtContent
        val text = content.text as? SpannableString ?: (content.text as? SpannedString)?.let {
            SpannableString(it)
        } ?: return
        val badgesViewWidth = viewBadges.width
        // With a 120 px badge row and 4.dp equal to 12 px, the first line is indented 132 px. A
        // row not yet laid out (width 0) gives no indent.
        val additionalCount = if (badgesViewWidth > 0) badgesViewWidth + 4.dp else 0
        val existingMarginSpans = text.getSpans(0, text.length, LeadingMarginSpan::class.java)
        // Old margin spans are removed first, so repeated calls replace the indent instead of
        // stacking it.
        existingMarginSpans.forEach { text.removeSpan(it) }
        // Standard(first, rest) indents only the first line; later lines wrap back to the left
        // edge.
        text.setSpan(LeadingMarginSpan.Standard(additionalCount, 0), 0, text.length, 0)
        content.text = text
    }
}
