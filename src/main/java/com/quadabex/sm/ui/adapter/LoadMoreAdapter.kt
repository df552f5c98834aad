/*
 * Adds a footer row after a RecyclerView adapter's items. The footer either invites the user to
 * load more or shows a spinner, and it starts a load callback. getItemCount adds one slot at the
 * end, and getItemViewType tags that slot TYPE_LOAD_MORE. getConvertView and onBindViewHolder then
 * send the footer to its own layout, while subclasses handle the other positions through
 * convertView and onBindItemViewHolder. Callers set loadMoreState after each page. A tap on the
 * footer, or an idle scroll that reaches it, moves LOAD_MORE to LOADING and invokes both callback
 * forms after DELAY milliseconds.
 */
package com.quadabex.sm.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.quadabex.taowo.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

abstract class LoadMoreAdapter<T>(context: Context) : BaseAdapter<T>(context) {
    companion object {
        /**
         * View type of the footer; itemViewType returns 0 by default, so subclass types must not
         * use -1.
         */
        const val TYPE_LOAD_MORE = -1
        /**
         * Milliseconds between switching to LOADING and invoking the load callbacks.
         */
        const val DELAY = 300L
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Both this and onLoadMore are invoked when a load fires; onLoad sets this one.
     */
    var onLoadMoreListener: OnLoadMoreListener? = null
    var onLoadMore: (() -> Unit)? = null
    private var loadMoreState = LoadMoreState.NONE
    /**
     * Selects the light footer layout in getConvertView.
     */
    var isLight: Boolean = false
    /**
     * Stored so a reattach can remove the older listener and a detach can remove it.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    abstract fun convertView(viewType: Int): Any?

    open fun itemViewType(position: Int): Int {
        return 0
    }

    override fun getConvertView(viewType: Int): Any? {
        return if (viewType == TYPE_LOAD_MORE) {
            if (isLight) R.layout.widget_load_more_light else R.layout.widget_load_more
        } else
            convertView(viewType)
    }

    /**
     * With spanCount 3 the footer takes all 3 columns and each other item takes 1.
     */
    open fun getSpanSize(position: Int, spanCount: Int): Int {
        return if (getItemViewType(position) == TYPE_LOAD_MORE) spanCount else 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_LOAD_MORE) {
            val itemView = holder.itemView
            when (loadMoreState) {
                // NONE and COMPLETED collapse the footer to zero height, so it takes no space.
                LoadMoreState.NONE -> itemView.layoutParams = ViewGroup.LayoutParams(matchParent, 0)
                LoadMoreState.LOAD_MORE -> {
                    // LOAD_MORE shows a 48dp row with the tv_no_more view visible and the spinner
                    // hidden.
                    itemView.layoutParams = ViewGroup.LayoutParams(matchParent, itemView.context.dip(48))
                    itemView.findViewById<TextView>(R.id.tv_no_more).visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                }
                LoadMoreState.LOADING -> {
                    itemView.layoutParams = ViewGroup.LayoutParams(matchParent, itemView.context.dip(48))
                    itemView.findViewById<TextView>(R.id.tv_no_more).visibility = View.GONE
                    itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                }
                LoadMoreState.COMPLETED -> itemView.layoutParams = ViewGroup.LayoutParams(matchParent, 0)
            }
            // Only LOAD_MORE reacts, so taps while LOADING or COMPLETED do not fire the callbacks
            // again.
            itemView.setOnClickListener {
                if (loadMoreState == LoadMoreState.LOAD_MORE) {
                    loadMoreState = LoadMoreState.LOADING
                    // itemCount - 1 is always the footer position.
                    notifyItemChanged(itemCount - 1)
                    itemView.postDelayed({
                        onLoadMoreListener?.onLoadMore()
                        onLoadMore?.invoke()
                    }, DELAY)
                }
            }
        } else {
            onBindItemViewHolder(holder, position)
        }
    }

    abstract fun onBindItemViewHolder(holder: ViewHolder, position: Int)

    /**
     * Returns the footer to its collapsed NONE state together with the item reset.
     */
    override fun clear() {
        loadMoreState = LoadMoreState.NONE
        super.clear()
    }

    fun setLoadMoreState(loadMoreState: LoadMoreState) {
        this.loadMoreState = loadMoreState
        notifyItemChanged(itemCount - 1)
    }

    /**
     * Null or empty next gives COMPLETED; any other value gives LOAD_MORE.
     */
    fun setLoadMoreState(next: String?) {
        if (TextUtils.isEmpty(next))
            setLoadMoreState(LoadMoreState.COMPLETED)
        else
            setLoadMoreState(LoadMoreState.LOAD_MORE)
    }

    enum class LoadMoreState {
        NONE, LOAD_MORE, LOADING, COMPLETED
    }

    override fun getItemCount(): Int {
        // With 10 data items this returns 11 and the footer sits at position 10; with no items the
        // footer alone gives 1.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is the footer; every other position is delegated to itemViewType.
        return if (position == itemCount - 1) {
            TYPE_LOAD_MORE
        } else {
            itemViewType(position)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // Only grid managers get a span lookup, so the footer can fill a whole row through
        // getSpanSize.
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return this@LoadMoreAdapter.getSpanSize(position, layoutManager.spanCount)
                }
            }
        }
        // onScrolled records the last fully visible position, and onScrollStateChanged reads it
        // once scrolling stops.
        val listener = object : RecyclerView.OnScrollListener() {
            private var lastCompletelyVisiblePositions: IntArray? = null
            private var lastCompletelyVisibleItemPosition = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager
                when (layoutManager) {
                    is StaggeredGridLayoutManager -> {
                        if (lastCompletelyVisiblePositions == null)
                            lastCompletelyVisiblePositions = IntArray(layoutManager.spanCount)
                        layoutManager.findLastCompletelyVisibleItemPositions(lastCompletelyVisiblePositions)
                        // A staggered grid reports one position per span, so the largest one
                        // counts as the last visible.
                        lastCompletelyVisibleItemPosition = getMaxPosition(lastCompletelyVisiblePositions)
                    }
                    is GridLayoutManager -> {
                        lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    }
                    is LinearLayoutManager -> {
                        lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    }
                    else -> {
                        // Any other layout manager throws on its first scroll.
                        throw RuntimeException("Unsupported LayoutManager.")
                    }
                }
            }

            // Returns 0 for a null or empty array; otherwise the largest entry, so [7, 9, 8] gives
            // 9.
            private fun getMaxPosition(positions: IntArray?): Int {
                var maxPosition = 0
                if (positions != null && positions.isNotEmpty()) {
                    maxPosition = positions[0]
                    for (i in 1 until positions.size) {
                        if (positions[i] > maxPosition) {
                            maxPosition = positions[i]
                        }
                    }
                }
                return maxPosition
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val layoutManager = recyclerView.layoutManager!!
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                // layoutManager.itemCount includes the footer. With 11 items, the last fully
                // visible position must reach 10, meaning the footer is fully shown, and at least
                // one child must be laid out.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && visibleItemCount > 0 && lastCompletelyVisibleItemPosition >= totalItemCount - 1) {
                    if (loadMoreState == LoadMoreState.LOAD_MORE) {
                        loadMoreState = LoadMoreState.LOADING
                        notifyItemChanged(itemCount - 1)
                        // Same state change and delayed callbacks as a footer tap.
                        recyclerView.postDelayed({
                            onLoadMoreListener?.onLoadMore()
                            onLoadMore?.invoke()
                        }, DELAY)
                    }
                }
            }
        }
        // Removes any listener stored from an earlier attach before the new one is added.
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = listener
        recyclerView.addOnScrollListener(listener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = null
    }

    fun getLoadMoreState(): LoadMoreState {
        return loadMoreState
    }

    /**
     * Wraps the lambda as onLoadMoreListener, replacing any earlier listener; the onLoadMore
     * property stays separate and still fires too.
     */
    fun onLoad(l: (() -> Unit)) {
        onLoadMoreListener = object : OnLoadMoreListener {
            override fun onLoadMore() {
                l.invoke()
            }
        }
    }
}
