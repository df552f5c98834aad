/*
 * Shows a removable preview of a PostLinkSmall: assigning link fills the icon, title and
 * description and sets visibility from whether a link is present, and the close button clears it.
 */
package com.quadabex.fellow.ui.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.PostLinkSmall
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_create_post_link_view.view.*

class CreatePostLinkView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  var link: PostLinkSmall? = null
    set(value) {
      field = value
      invisibleIf(value == null)

      // Null loads nothing, so the old texts and icon stay in the views.
      value?.let {
        GlideUtil.loadImage(context, imgLinkIcon, it.icon)
        txtLinkTitle.text = it.title
        txtLinkDesc.text = it.desc
      }
    }

  init {
    // Inflating with this as the root attaches the layout and returns this view, so rootView is
    // the view itself.
    val rootView = LayoutInflater.from(context).inflate(R.layout.item_create_post_link_view, this)
    rootView.btnClose.onClick {
      // Going through the setter also applies the null visibility rule.
      link = null
      rootView.invisible()
    }
  }

}
