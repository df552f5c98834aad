/*
 * Shows circle search results in a paged list and lets the user apply to join a circle from a row.
 * The view model shares the same adapter and loads header pages on refresh and footer pages on
 * load-more. When a load completes with no rows, the fragment shows the empty view. Join results
 * come back through CircleOp callbacks that update the matching row.
 */
package com.quadabex.fellow.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.circle.adapter.CircleListAdapter
import com.quadabex.fellow.ui.circle.utils.CircleHelper
import com.quadabex.fellow.ui.circle.utils.CircleOp
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_circle_search.*
import kotlinx.android.synthetic.main.fragment_circle_search.view.*

class CircleSearchFragment : BaseFragment<CircleSearchListViewModel>(), CircleOp {
    // Stays false until onInitialVisible runs, and until then search only records the query.
    private var hasVisible: Boolean = false
    private lateinit var circleHelper: CircleHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_circle_search, container, false)

        // The apply callback reads circleHelper only when a row is tapped, which is after the
        // assignment below has run.
        view.recyclerView.adapter = CircleListAdapter(requireContext()).apply {
            setIgnorePadding(true)
            setOnApply {
                circleHelper.applyJoinCircle(it.id)
            }
        }

        // A null activity is passed when the context is not a BaseActivity.
        circleHelper = CircleHelper(null, view.context as? BaseActivity<*>, lifecycle, this)
        return view
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.adapter = recyclerView.adapter as CircleListAdapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        // Only a true completion updates the empty view: it is hidden when any row exists and
        // shown when the result has zero rows.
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

    // Hides the empty view first so a previous empty result does not show during the new header
    // load.
    private fun refresh() {
        tvEmpty.gone()
        viewModel.refreshAction.start(RefreshDirection.HEADER)

        // 提前展示Loading动画效果
        (recyclerView.adapter as CircleListAdapter).setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
    }

    // The other circle events are ignored on this screen.
    override fun onCircleUnreadClear(circleId: String) {
    }

    override fun onCircleApplySuccess(circle: Circle) {
        viewModel.adapter.run {
            (this as CircleListAdapter).onUpdateCircle(circle)
        }
    }

    override fun onCircleUpdated(circle: Circle) {
        viewModel.adapter.run {
            (this as CircleListAdapter).onUpdateCircle(circle)
        }
    }

    override fun onCircleInvoke(circleId: String) {
    }

    override fun onCircleDestroy(circleId: String) {
    }

    override fun onCircleExit(circleId: String) {
    }
}
