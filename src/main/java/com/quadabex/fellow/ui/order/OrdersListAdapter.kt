/*
 * Binds OrderItemView rows for a load-more order list, adding a section header where the finished
 * state changes and a bottom extra only on the last row.
 */
package com.quadabex.fellow.ui.order

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.ext.goneIf
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class OrdersListAdapter(context: Context) : LoadMoreAdapter<OrderItemViewModel>(context) {

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val itemView = holder.itemView
        // Layout params are set on every bind so each row fills the list width and wraps its
        // height.
        itemView.layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
        (itemView as? OrderItemView)?.apply {
            val vm = getItem(position)
            val finished = vm.order.value.finished
            // Show a section header where the finished state changes
            val isHeader = (position == 0 || getItem(position - 1).order.value.finished != finished)
            val txtHeader = findViewById<TextView>(R.id.txtHeader)
            txtHeader.goneIf(!isHeader)
            txtHeader.text = if (finished) "历史订单" else "进行中"
            this.vm = vm
            findViewById<View>(R.id.viewBottomExtra).goneIf(position != dataList.size - 1)
        }
    }

    override fun convertView(viewType: Int): Any {
        return OrderItemView(context, null)
    }
}
