/*
 * Shows one category of circles as a paged list inside a tab of CircleFragment. The category comes
 * from the arguments set by newInstance and is handed to the view model. The view model's
 * refreshAction runs both the header reload and the footer load-more into the adapter. Every tab
 * listens to the parent's shared onRefreshActionData and reloads only when the request names its
 * own type. Join requests go through CircleHelper, and the CircleOp callbacks that patch the
 * adapter are listed in this class.
 */
package com.quadabex.fellow.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.circle.adapter.CircleListAdapter
import com.quadabex.fellow.ui.circle.utils.CircleHelper
import com.quadabex.fellow.ui.circle.utils.CircleOp
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class CircleTypeFragment : BaseFragment<CircleListViewModel>(), CircleOp {

    companion object {

        private const val EXTRA_TYPE = "TYPE"

        /**
         * Use this instead of the constructor, because onViewCreated reads the type with
         * requireArguments and fails without it.
         */
        fun newInstance(type: CircleListType): CircleTypeFragment {
            return CircleTypeFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(EXTRA_TYPE, type)
                arguments = bundle
            }
        }
    }

    // Shared with the parent CircleFragment, which hosts this fragment as one of its tabs
    private val onRefreshActionData by lazy {
        (parentFragment as CircleFragment).onRefreshActionData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_circle_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val act = requireActivity() as BaseActivity<*>
        val helper = CircleHelper(null, act, lifecycle, this)

        requireView().findViewById<TextView>(R.id.tvEmpty).text = "暂无圈子"
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = CircleListAdapter(requireContext())
        // Stored before the load-more listener is attached through viewModel.adapter, and before
        // any refresh starts.
        viewModel.adapter = adapter
        adapter.setOnApply {
            helper.applyJoinCircle(it.id)
        }
        rv.adapter = adapter


        val type = requireArguments().getSerializable(EXTRA_TYPE) as CircleListType
        viewModel.type = type.value
        viewModel.refreshAction.loading.observe(viewLifecycleOwner) {
            if (it != null) {
                onRefreshActionData.value = RefreshAction(null, false)
            }
        }
        val loadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        viewModel.adapter.onLoadMoreListener = loadMoreListener

        // The empty text is updated only when a load reports complete as true, using whatever rows
        // the adapter then holds.
        viewModel.refreshAction.complete.observe(viewLifecycleOwner) {
            if (it) {
                val empty = requireView().findViewById<View>(R.id.tvEmpty)
                empty.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        }

        onRefreshActionData.observe(viewLifecycleOwner) {
            // For example, a request whose tab has this fragment's value and whose isRefreshing is
            // true reloads from the header.
            if (it != null && it.tab?.value == viewModel.type && it.isRefreshing) {
                refresh()
            }
        }

        // Every time the view is created, the list loads from scratch.
        refresh()
    }

    private fun refresh() {
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun onCircleApplySuccess(circle: Circle) {
        (viewModel.adapter as CircleListAdapter).onUpdateCircle(circle)
    }

    override fun onCircleUpdated(circle: Circle) {
        (viewModel.adapter as CircleListAdapter).onUpdateCircle(circle)
    }

    override fun onCircleInvoke(circleId: String) {
    }

    override fun onCircleExit(circleId: String) {
    }

    override fun onCircleDestroy(circleId: String) {
    }

    override fun onCircleUnreadClear(circleId: String) {
    }
}
