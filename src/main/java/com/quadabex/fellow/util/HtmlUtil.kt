package com.quadabex.fellow.util

import androidx.core.text.HtmlCompat

object HtmlUtil {

    /**
     * Plain text of an HTML snippet: tags dropped, entities decoded, surrounding blanks trimmed.
     */
    @JvmStatic
    fun toText(html: String): String {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
