package com.quadabex.fellow.widget.htmltextview

import android.content.Context
import android.net.Uri
import android.text.Html
import android.text.style.URLSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.sankuai.waimai.router.Router
import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * Shows an HTML snippet whose <a href> links are clickable: taowo:// links open through the
 * router, other links are left to the movement method. Text without links stays plain, so a long
 * press on it still reaches the view's own listener.
 */
class HtmlTextViewV2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setHtml(html: String?) {
        // Raw newlines would collapse to spaces in HTML, so each becomes <br/>.
        val text = Html.fromHtml((html ?: "").replace("\n", "<br/>"))
        setText(text)
        val hasLinks = text.getSpans(0, text.length, URLSpan::class.java).isNotEmpty()
        if (hasLinks) {
            movementMethod = BetterLinkMovementMethod.newInstance().apply {
                setOnLinkClickListener { _, url ->
                    if ("taowo" == Uri.parse(url).scheme) {
                        Router.startUri(context, url)
                        true
                    } else {
                        false
                    }
                }
            }
        } else {
            movementMethod = null
        }
    }
}
