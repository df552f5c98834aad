/*
 * Lists one user's circles with pull-to-refresh and load-more paging. newInstance stores the tab
 * kind and user ID in arguments. onInitialVisible copies them into the view model and starts a
 * header refresh. bindViewModel puts the list adapter on the view model, sends load-more as a
 * footer refresh, and observes the refresh state to toggle the empty text and stop the spinner.
 * Rows are grouped under role headers, except on the created tab. CircleHelper reports apply and
 * update results back through CircleOp, and the matching row is patched in place.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.circle.utils.CircleHelper
import com.quadabex.fellow.ui.circle.utils.CircleOp
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_user_circle.*
import kotlinx.android.synthetic.main.fragment_user_circle.view.*
import kotlinx.android.synthetic.main.item_circle_of_user.view.*

class CircleOfUserFragment : BaseFragment<UserCirclesListViewModel>(), CircleOp {

    companion object {
        // userId为你的id 标示查看自己的圈子
        fun newInstance(isCreate: Boolean,userId: String): CircleOfUserFragment {
            val fragment = CircleOfUserFragment()
            val bundle = Bundle()
            bundle.putBoolean("isCreate", isCreate)
            bundle.putString("userId",userId)
            fragment.arguments = bundle
            return fragment
        }
    }

    var isMyCreate = false

    var userId = ""

    val isMine: Boolean get() = userId == CacheManager.getUserId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_circle, container, false)
        view.refreshLayout.config()
        // This fragment is passed as the CircleOp, so the helper's results return to the overrides
        // below. The safe cast gives the helper null when the host is not a BaseActivity.
        circleHelper = CircleHelper(null, view.context as? BaseActivity<*>, lifecycle, this)
        return view
    }

    override fun onInitialVisible() {
        super.onInitialVisible()

        // Missing arguments fall back to the joined tab, and userId falls back to "".
        isMyCreate = arguments?.getBoolean("isCreate") ?: false

        userId = arguments?.getString("userId") ?: ""

        viewModel.isCreate = isMyCreate

        // The view model receives a userId only when viewing someone else. For your own circles it
        // keeps its own value.
        if (!isMine) {
            viewModel.userId = userId
        }

        // The spinner is shown before the first load starts. The loading observer in bindViewModel
        // clears it when loading turns false.
        refreshLayout.isRefreshing = true

        viewModel.refreshAction.start(RefreshDirection.HEADER)

        // Pulling down repeats the same header refresh, which reloads from the start.
        refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()

        viewModel.adapter = UserCircleListAdapter(requireContext())

        recyclerView.adapter = viewModel.adapter

        // Reaching the list end requests the next page as a footer refresh.
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }

        viewModel.refreshAction.complete.observe(this, Observer {
            if (it) {
                // This runs only when complete emits true. The empty text is shown if no rows
                // loaded and hidden otherwise.
                tvEmpty.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })

        viewModel.refreshAction.loading.observe(this, Observer {
            if (!it) {
                // The safe call skips the update if the synthetic view lookup returns null.
                refreshLayout?.isRefreshing = false
            }
        })
    }

    private lateinit var circleHelper: CircleHelper

    inner class UserCircleListAdapter(context: Context) : LoadMoreAdapter<Circle>(context) {

        override fun convertView(viewType: Int): Any = R.layout.item_circle_of_user

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.apply {

                // Layout params are reset on each bind, so every row fills the width and wraps its
                // height.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                val circle = getItem(position) as Circle
                // This reads the fragment's isMine, not a row property. userId is set before the
                // first refresh starts, so rows from that load see the right owner.
                val isMine = this@CircleOfUserFragment.isMine

                // The join/apply button is hidden when you view your own circles.
                viewCircle.hideActionButton = isMine
                viewCircle.circle = circle
                viewCircle.onApply = { circle ->
                    circleHelper.applyJoinCircle(circle.id)
                }

                // 第一项没有上一项，用-1保证显示分组标题
                val prevRole = if (position != 0) (getItem(position - 1) as Circle).role else -1

                // A header appears wherever the role differs from the row above. For roles
                // [creator, creator, admin], headers show at positions 0 and 2. Each role gets one
                // header only if the list keeps same-role rows together. The created tab never
                // shows headers.
                if (prevRole != circle.role  && !isMyCreate) {
                    viewHeader.visible()
                    // 标题
                    when (circle.role) {
                        MemberRole.creator.value -> {
                            txtTitle.text = if (isMine) "我是创建者" else "TA是创建者"
                        }
                        MemberRole.admin.value -> {
                            txtTitle.text = if (isMine) "我是管理员" else "TA是管理员"
                        }
                        MemberRole.member.value -> {
                            txtTitle.text = if (isMine) "我是成员" else "TA是成员"
                        }
                    }
                } else {
                    viewHeader.gone()
                }

                // Opens the circle's detail screen, then clears the row's unread marker.
                viewCircle.onClick {
                    CircleDetailActivity.start(context, circle)
                    viewCircle.clearUnread()
                }
            }
        }

        /**
         * Finds the first row with the same id and copies only action and self_role into it, then
         * redraws the whole list. If no row matches, nothing changes.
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

    // The cast yields null if the adapter is some other type, and then the update is skipped.
    override fun onCircleApplySuccess(circle: Circle) {
        (viewModel.adapter as? UserCircleListAdapter)?.onUpdateCircle(circle)
    }

    override fun onCircleUpdated(circle: Circle) {
        (viewModel.adapter as? UserCircleListAdapter)?.onUpdateCircle(circle)
    }

    override fun onCircleInvoke(circleId: String) {

    }

    override fun onCircleDestroy(circleId: String) {

    }

    override fun onCircleUnreadClear(circleId: String) {

    }

    override fun onCircleExit(circleId: String) {

    }
}
