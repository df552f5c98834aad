package com.quadabex.fellow.ui.circle.adapter

import android.content.Context
import android.view.ViewGroup
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.ui.circle.CircleDetailActivity
import com.quadabex.fellow.ui.circle.view.CircleItemView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter

/**
 * 圈子列表: one CircleItemView per row, with its join button wired to onApply.
 */
class CircleListAdapter(context: Context) : LoadMoreAdapter<Circle>(context) {

    private var onApply: ((Circle) -> Unit)? = null

    /**
     * With true the rows sit edge to edge; otherwise a gap is kept between them.
     */
    private var ignorePadding = false

    fun setOnApply(block: (Circle) -> Unit) {
        onApply = block
    }

    fun setIgnorePadding(ignore: Boolean) {
        ignorePadding = ignore
    }

    override fun convertView(viewType: Int): Any {
        return CircleItemView(context, null)
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val itemView = holder.itemView as CircleItemView
        // Rows are created without a parent, so the width is set at bind time.
        itemView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            if (!ignorePadding) topMargin = 8.dp
        }
        val circle = getItem(position)
        itemView.circle = circle
        itemView.onApply = { onApply?.invoke(it) }
        itemView.onClick {
            CircleDetailActivity.start(context, circle)
            itemView.clearUnread()
        }
    }

    /**
     * Only the first row with the same id is patched, and only action and self_role are copied.
     */
    fun onUpdateCircle(circle: Circle) {
        dataList.find {
            it.id == circle.id
        }?.let {
            it.action = circle.action
            it.self_role = circle.self_role
            notifyDataSetChanged()
        }
    }
}
