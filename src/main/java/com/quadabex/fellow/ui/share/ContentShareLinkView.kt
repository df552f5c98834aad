/*
 * Shows a preview card for a UserLink inside this frame. Each assignment to link calls reload,
 * which loads the image and shows or hides each text row depending on whether its text is empty.
 * hideButton is read only inside reload, so it must be set before link is assigned. The bottom tag
 * row is hidden when both tag and button are empty, and the divider follows that row's visibility.
 */
package com.quadabex.fellow.ui.share

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.model.UserLink
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.item_share_link_view.view.*

class ContentShareLinkView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

	var link: UserLink? = null
		set(value) {
			field = value
			reload()
		}

	var hideButton = false

	init {
		LayoutInflater.from(context).inflate(R.layout.item_share_link_view, this)
		layoutDirection = LAYOUT_DIRECTION_LTR
	}

	fun reload() {
		// A null link returns without touching the views, so they keep whatever they showed
		// before.
		link?.let { link ->
			GlideUtil.loadImage(context, linkImage, link.img_link)
			setText(linkTxtTop, link.top)
			setText(linkTitle, link.title)
			setText(linkDesc, link.description)
			setText(linkPrice, link.price)
			setText(linkTag, link.tag)
			if (hideButton) {
				linkButton.invisible()
			} else setText(linkButton, link.button)
			viewBottomTag.goneIf(link.tag.isNullOrEmpty() && link.button.isNullOrEmpty())

			// This must run after the goneIf above, because it reads the visibility that call just
			// set.
			bottomDivider.goneIf(viewBottomTag.visibility == View.GONE)
		}
	}

	private fun setText(textView: TextView, text: String?) {
		textView.goneIf(text.isNullOrEmpty())
		textView.text = text
	}
}
