/*
 * Binds each PoiItem's name and address into an item_search_location row, and implementing
 * LoadMoreModule gives the adapter the loadMoreModule that the location screen uses for paging.
 */
package com.quadabex.fellow.ui.feed.location

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.model.PoiItem
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_search_location.view.*

class ChooseLocationAdapter : BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.item_search_location),
  LoadMoreModule {

  override fun convert(holder: BaseViewHolder, item: PoiItem) {
    holder.itemView.run {
      txtName.text = item.name
      txtAddress.text = item.address
    }
  }

}
