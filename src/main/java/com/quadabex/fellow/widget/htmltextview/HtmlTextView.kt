package com.quadabex.fellow.widget.htmltextview

import android.content.Context
import android.net.Uri
import android.text.Html
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.sankuai.waimai.router.Router
import java.util.regex.Pattern
import me.saket.bettermovementmethod.BetterLinkMovementMethod

class HtmlTextView : AppCompatTextView {
    companion object {
        const val DEBUG = false
        const val TAG = "HtmlTextView"
    }
    
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * 用HTML转意符换行不能显示<br/>的解决办法:
     *      replaceAll("\n", "<br/>");然后就能显示了
     */
    fun setHtml(html: String?, autoLink: Boolean = false) {
        // Html.fromHtml folds a raw newline into a space, so each one becomes <br/>; for example
        // "a\nb" turns into "a<br/>b". Null input shows empty text.
        val text = html?.replace("\n".toRegex(), "<br/>") ?: ""
        setText(Html.fromHtml(text))
        if (autoLink) {
            Linkify.addLinks(this, Linkify.WEB_URLS) //添加 Html 支持的链接
            Linkify.addLinks(this, Pattern.compile("taowo://\\S*"), "taowo")    //添加内部跳转规则

            val linkCallback = BetterLinkMovementMethod.newInstance()
            linkCallback.setOnLinkClickListener { tv, url ->
                val scheme = Uri.parse(url).scheme
                if ("taowo" == scheme) Router.startUri(context, url) //内部跳转
                // An internal link counts as handled; any other link is left to the movement
                // method's default handling.
                "taowo" == scheme
            }
            movementMethod = linkCallback
        }
    }
}
