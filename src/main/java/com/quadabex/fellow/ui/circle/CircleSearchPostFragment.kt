/*
 * Shows post search results in a paged list, using the same layout as the circle search tab. The
 * view model shares the adapter. A header refresh runs on search or first display, and footer
 * loads run on scroll. Once a load completes, the empty view reflects the result.
 */
package com.quadabex.fellow.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.feed.PostListAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_circle_search.*
import kotlinx.android.synthetic.main.fragment_circle_search.view.*

class CircleSearchPostFragment : BaseFragment<CircleSearchPostListViewModel>() {
    // Guards search so that a query set before the tab is first shown is only stored, then loaded
    // by onInitialVisible.
    private var hasVisible: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_circle_search, container, false)

        view.recyclerView.adapter = PostListAdapter(requireContext())

        return view
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.adapter = recyclerView.adapter as PostListAdapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }

        }
        // After a true completion the empty view hides when the adapter has rows, and a false
        // value leaves it unchanged.
        viewModel.refreshAction.complete.observe(this, Observer {
            if (it) {
                tvEmpty.goneIf(viewModel.adapter.dataList.isNotEmpty())
            }
        })
    }


    override fun onInitialVisible() {
        super.onInitialVisible()

        hasVisible = true
        refresh()
    }

    fun search(text: String) {
        viewModel.query = text
        if (hasVisible) {
            refresh()
        }
    }

    // Clearing the empty view before a new header load avoids showing a stale empty state.
    private fun refresh() {
        tvEmpty.gone()
        viewModel.refreshAction.start(RefreshDirection.HEADER)

        // 提前展示Loading动画效果
        (recyclerView.adapter as PostListAdapter).setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
    }
}
