package com.quadabex.fellow.ui.home

import android.content.Context
import com.quadabex.fellow.model.Service
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class ServiceListAdapter(context: Context) : LoadMoreAdapter<Service>(context) {

    /**
     * The return value is the layout resource inflated for every row, whatever viewType is.
     */
    override fun convertView(viewType: Int): Any {
        return R.layout.item_home_service
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        // Binding is handed to the setServiceItemView extension on the row view.
        holder.itemView.setServiceItemView(getItem(position))
    }
}
