/*
 * Shows one type of paged group list, with the type passed in the fragment arguments. On first
 * visibility it gives the view model the type and an adapter, hooks load-more to a footer refresh,
 * and starts a header refresh. The adapter rounds row backgrounds by position and fills a per-type
 * metric line. GroupOp updates replace the matching row in place.
 */
package com.quadabex.fellow.ui.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class GroupsFragment : BaseFragment<GroupsListViewModel>(), GroupOp {
    companion object {
        /**
         * The type is stored under the "type" key, which mType reads back, so the fragment should
         * be created through this method.
         */
        fun newInstance(type: String): GroupsFragment {
            return GroupsFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                }
            }
        }
    }

    /**
     * Read lazily on first use, and the !! throws if the fragment has no "type" argument.
     */
    private val mType: String by lazy {
        requireArguments().getString("type")!!
    }


    /**
     * Inner so it can read mType. It calls requireActivity() when built, so it can only be created
     * while the fragment is attached.
     */
    inner class GroupRecommendAdapter(groupHelper: GroupHelper? = null) :
        BaseGroupAdapter(groupHelper, requireActivity()) {
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            super.onBindItemViewHolder(holder, position)
            // Rows are drawn as one rounded card. With one item, position 0 is also the last
            // position, so it gets bg_group_round_one. With three items the rows get top, middle
            // and bottom.
            holder.itemView.setBackgroundResource(
                if (position == 0 && position == dataList.size - 1) R.drawable.bg_group_round_one
                else if (position == 0) R.drawable.bg_group_round_top
                else if (position == dataList.size - 1) R.drawable.bg_group_round_bottom
                else R.drawable.bg_group_round_middle
            )
            val group = getItem(position) as DataGroup
            val tvRole = holder.itemView.findViewById<TextView>(R.id.tvRole)
            // The colour is set on every bind because views are recycled.
            tvRole.setTextColor(0xffa0a1ac.toInt())
            // Each known type shows group.hot, with null shown as 0, under its own label and icon.
            // Any other type hides the line, so a recycled view never keeps stale text.
            when (mType) {
                "hot" -> {
                    tvRole.visible()
                    tvRole.text = "活跃度：${(group.hot ?: 0).formatHotValue()}"
                    tvRole.drawable(R.mipmap.ic_group_hot)
                }
                "total_rank" -> {
                    tvRole.visible()
                    tvRole.text = "总钻石数：${(group.hot ?: 0).formatHotValue()}"
                    tvRole.drawable(R.mipmap.ic_group_coin)
                }
                "week_rank" -> {
                    tvRole.visible()
                    tvRole.text = "周钻石数：${(group.hot ?: 0).formatHotValue()}"
                    tvRole.drawable(R.mipmap.ic_group_coin)
                }
                else -> {
                    tvRole.gone()
                }
            }
        }
    }

    var mNext: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    /**
     * The type and adapter must be set on the view model before headRefresh starts the first
     * request. view!! relies on onCreateView having already run.
     */
    override fun onInitialVisible() {
        super.onInitialVisible()
        viewModel.type = mType
        viewModel.adapter = GroupRecommendAdapter(GroupHelper(requireActivity() as BaseActivity<*>, this))
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = viewModel.adapter
        // Reaching the list end asks for the next page as a FOOTER refresh.
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        // When loading turns false, a GroupsActivity host is told to stop its refresh indicator.
        // Other hosts are left alone.
        viewModel.refreshAction.loading.observe(this, {
            if (!it) {
                val activity = requireActivity()
                if (activity is GroupsActivity) {
                    activity.finishRefresh()
                }
            }
        })
        headRefresh()
    }

    fun headRefresh() {
        // The footer is put into LOADING before the HEADER request starts.
        viewModel.adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    /**
     * Finds the row by id and does nothing if it is absent. The incoming object is changed to
     * carry the row's current hot value, so an update never resets the shown metric.
     */
    override fun update(updateGroup: DataGroup) {
        val index = viewModel.adapter.dataList.indexOfFirst { (it as DataGroup).id == updateGroup.id }
        if (index != -1) {
            viewModel.adapter.update(
                updateGroup.apply { hot = (viewModel.adapter.dataList[index] as DataGroup).hot },
                index
            )
        }

    }

    /**
     * dissolve, invoke and quit have empty bodies, so those events leave this list unchanged.
     */
    override fun dissolve(id: String) {
    }

    override fun invoke(id: String) {
    }

    override fun quit(id: String) {
    }
}
