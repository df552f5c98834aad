/*
 * Shows posts in a load-more list, binding each one to a PostItemView together with the adapter's
 * inCircleList flag. When a row is recycled, its photo view is told through onRecycled.
 */
package com.quadabex.fellow.ui.feed

import android.content.Context
import android.view.ViewGroup
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.feed.views.PostPhotosView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class PostListAdapter(context: Context) : LoadMoreAdapter<Post>(context) {
    var inCircleList: Boolean = false

    override fun convertView(viewType: Int): Any {
        return PostItemView(context, null)
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        // Every bind resets the row to full width (-1, MATCH_PARENT) and wrap-content height (-2).
        holder.itemView.layoutParams = ViewGroup.LayoutParams(-1, -2)
        (holder.itemView as? PostItemView)?.run {
            // The flag is copied on each bind, so a change to inCircleList only reaches rows bound
            // afterwards.
            inCircleList = this@PostListAdapter.inCircleList
            post = getItem(position)
        }
    }

    override fun onViewRecycled(holder: BaseAdapter.ViewHolder) {
        super.onViewRecycled(holder)
        (holder.itemView as? PostItemView)?.run {
            findViewById<PostPhotosView>(R.id.viewPhotos)?.run {
                onRecycled()
            }
        }
    }
}
