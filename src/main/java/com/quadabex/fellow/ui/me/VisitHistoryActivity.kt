/*
 * Shows one of two visit lists, chosen by the type extra given to start: people who visited the
 * user, or users the user has viewed. onCreate builds the layout and a clear button, and
 * bindViewModel hands the type and a new adapter to VisitHistoryViewModel. onInitialStart then
 * sets the labels and starts the first HEADER load. The view model writes fetched pages into that
 * adapter itself, while this activity watches loading state to stop the spinner and watches data
 * changes to toggle the empty message. onInitialStart reads the lateinit adapter, so bindViewModel
 * must run before it.
 */
package com.quadabex.fellow.ui.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Visit
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*
import kotlinx.android.synthetic.main.item_visit_history.view.*

class VisitHistoryActivity : BaseActivity<VisitHistoryViewModel>() {

    companion object {
        /**
         * VISITED and VISITED_BY are the only type values this screen gives labels to, and the
         * type is also sent to the API as the list kind.
         */
        const val VISITED = "visited"
        const val VISITED_BY = "visited_by"
        private const val EXTRA_TYPE = "type"

        fun start(context: Context, type: String) {
            context.startActivity(
                Intent(context, VisitHistoryActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_simple_list)
        refreshLayout.config()
        btnTitleRight.apply {
            visible()
            text = "清空"
            onClick {
                AlertDialog.Builder(context).setTitle("清空")
                    .setMessage("是否清空所有记录")
                    .setPositiveButton("清空") { _, _ ->
                        viewModel.clearVisitAction.start("")
                    }
                    .setNegativeButton("取消", null).show()
            }
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.type = intent.getStringExtra(EXTRA_TYPE)
        // The adapter is kept in the view model so the view model can fill it, and reaching the
        // list end asks for the next page with FOOTER.
        viewModel.adapter = VisitHistoryAdapter(this).apply {
            onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
                override fun onLoadMore() {
                    viewModel.refreshUserAction.start(RefreshDirection.FOOTER)
                }
            }
        }
        viewModel.refreshUserAction.loading.observe(this, Observer {
            // Loading turning false ends the spinner after both success and failure, for
            // pull-to-refresh and load-more alike.
            if (!it) {
                refreshLayout.isRefreshing = false
            }
        })
    }

    override fun onInitialStart() {
        super.onInitialStart()
        if (viewModel.type == VISITED_BY) {
            tvTitle.text = "最近来访"
            tvEmpty.text = "暂时没有人来看过您"
        } else if (viewModel.type == VISITED) {
            tvTitle.text = "浏览历史"
            tvEmpty.text = "您还未查看任何其他人"
        }
        viewModel.clearVisitAction.configUI(this)
        recyclerView.adapter = (viewModel.adapter)
        refreshLayout.setOnRefreshListener {
            viewModel.refreshUserAction.start(RefreshDirection.HEADER)
        }
        // The first load is not started by a pull gesture, so the spinner is turned on by hand.
        refreshLayout.isRefreshing = true
        viewModel.refreshUserAction.start(RefreshDirection.HEADER)
        viewModel.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // Checked on each general data change, so the empty message follows the item
                // count.
                tvEmpty.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })
    }

    // Declared inner so that rows can read the view model's type.
    inner class VisitHistoryAdapter(context: Context) : LoadMoreAdapter<Visit>(context) {
        override fun convertView(viewType: Int): Any? {
            return R.layout.item_visit_history
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.run {
                val item = getItem(position) as Visit
                val context = context
                GlideUtil.loadAvatar(context, iv_avatar, item.user.avatar)
                tv_name.text = item.user.remark()
                item.user.decorateBadges(tv_name, imgVip)
                val tags = userTags
                tags.user = item.user
                tags.showGender = true
                tv_time.text = TimeUtil.fromNow(item.last_visit_time)
                tv_times.text = "第${item.times}次访问您"
                // Only the visited-by list shows item.times as a visit count.
                tv_times.visibleIf(viewModel.type ==  VISITED_BY)
                onClick {
                    UserDetailActivity.start(context, item.user)
                }
            }
        }
    }

}
