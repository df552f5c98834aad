/*
 * Shows a compact link preview card with an icon, a title and an optional description inflated
 * from a layout. Assigning link fills the views, and tapping anywhere on the card routes to the
 * link's URL through the router.
 */
package com.quadabex.fellow.ui.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.PostLinkSmall
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class PostSmallLinkView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_link_small_view, this, true)
        this.setPadding(0, 10.dp, 0, 0)
        // Reads link at tap time. A null or empty URL makes the tap do nothing.
        onClick {
            link?.link?.takeIf { it.isNotEmpty() }?.let {
                Router.startUri(UriRequest(context, it))
            }
        }
    }
    /**
     * Setting null stores null but leaves the previous icon and texts on screen.
     */
    var link: PostLinkSmall? = null
        set(value) {
            field = value
            value?.let {

                GlideUtil.loadPhoto(context, findViewById<RoundedImageView>(R.id.imgLinkIcon), it.icon, "mthumb")
                findViewById<TextView>(R.id.txtLinkTitle).text = it.title
                findViewById<TextView>(R.id.txtLinkDesc).text = it.desc
                // The description row is collapsed when there is no text, so the card shrinks to
                // the title.
                findViewById<TextView>(R.id.txtLinkDesc).goneIf(it.desc.isNullOrEmpty())

            }
        }
}
