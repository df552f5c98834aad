/*
 * Shows a post's attached link as a card. Setting link fills the thumbnail, an optional tag image,
 * the prefix, title and description, and makes the view visible. Setting null hides the whole
 * view. A tap routes the link's URL through Router, adding circleContext as the "circle" extra
 * when it is set.
 */
package com.quadabex.fellow.ui.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.view.updateLayoutParams

import com.sankuai.waimai.router.Router
import com.sankuai.waimai.router.core.UriRequest
import com.quadabex.taowo.R
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.PostLink
import com.quadabex.fellow.util.GlideUtil

import kotlinx.android.synthetic.main.item_post_link_view.view.*

/**
 * 帖子链接视图
 *
 * @property circleContext 圈子中显示链接的时候，传递圈子对象到链接跳转对象
 */
class PostLinkView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {
    // This is read only when tapped, so it may be set before or after link.
    var circleContext: Circle? = null

    var link: PostLink? = null
        set(value) {
            field = value
            value?.let {
                visible()
                GlideUtil.loadPhoto(context, imgThumb, it.thumb, "mthumb")
                // Inside this block, it is the tag URL. Without a tag, the image is made invisible
                // rather than gone, so its space is kept.
                it.tag?.let {
                    imgTag.visible()
                    GlideUtil.loadPhoto(context, imgTag, it, "mthumb")
                    imgTag.updateLayoutParams {
                        // A missing size falls back to 24×14 dp.
                        width = (value.tag_width ?: 24).dp
                        height = (value.tag_height ?: 14).dp
                    }
                } ?: run { imgTag.invisible() }
                txtPrefix.text = value.prefix
                txtPrefix.goneIf(value.prefix.isNullOrEmpty())
                txtTitle.text = value.title
                txtDesc.text = value.desc
                txtDesc.goneIf(value.desc.isNullOrEmpty())
            } ?: run { gone() }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_link_view, this)
        onClick {
            val link = link
            if (link != null) {
                val url = link.link
                val circle = circleContext
                // A null or empty URL makes the tap do nothing.
                if (!url.isNullOrEmpty()) {
                    val extras = hashMapOf<String, Any>()
                    if (circle != null) {
                        extras["circle"] = circle
                    }
                    Router.startUri(UriRequest(context!!, url, extras))
                }
            }
        }
    }
}
