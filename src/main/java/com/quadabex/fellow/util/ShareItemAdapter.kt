/*
 * Binds each ShareItem in the given mutable list to one row inflated from item_share_media,
 * showing its logo and title; the item's shareMedia is not read here.
 */
package com.quadabex.fellow.util

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_share_media.view.*
import org.jetbrains.anko.imageResource

class ShareItemAdapter(data: MutableList<ShareItem>) :
    BaseQuickAdapter<ShareItem, BaseViewHolder>(R.layout.item_share_media, data) {


    override fun convert(holder: BaseViewHolder, item: ShareItem) {
        with(holder.itemView) {
            // logo must be a drawable resource id, since it is set as an image resource.
            iv_logo.imageResource = item.logo
            tv_title.text = item.title
        }

    }
}
