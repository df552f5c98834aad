/*
 * Lists blocked users with pull-to-refresh and load-more paging, and lets the user unblock one
 * after confirming. onCreate builds the views and a BlockAdapter, then starts the first page.
 * bindViewModel passes that adapter to BlockListViewModel, whose requests write each page and each
 * removal straight into it. The adapter's observer then toggles the empty label. bindViewModel
 * looks the adapter up from the RecyclerView, so it depends on onCreate having set it. The view
 * model must hold the adapter before any response arrives.
 */
package com.quadabex.fellow.ui.setting

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class BlockListActivity : BaseActivity<BlockListViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        findViewById<TextView>(R.id.tvTitle).text = "黑名单"
        findViewById<TextView>(R.id.tvEmpty).text = "暂无黑名单"
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).run {
            config()
            // A pull restarts from the first page, which discards the paging cursor.
            setOnRefreshListener {
                viewModel.blockListAction.start(RefreshDirection.HEADER)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            adapter = BlockAdapter(this@BlockListActivity).apply {
                // Only full data changes and removals re-check emptiness; unblocking the last user
                // removes one row and the empty text appears.
                registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        this@BlockListActivity.findViewById<TextView>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
                    }

                    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                        this@BlockListActivity.findViewById<TextView>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
                    }
                })
                // Scrolling to the footer asks for the next page using the view model's stored
                // cursor.
                onLoad {
                    viewModel.blockListAction.start(RefreshDirection.FOOTER)
                }
            }
        }
        // The first load is started in code, not by a pull, so the spinner is switched on by hand.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        viewModel.blockListAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // The loading dialog is turned off for the list request; the swipe spinner shows its
        // progress instead.
        viewModel.blockListAction.configUI(this, showLoading = false)
        viewModel.adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as BlockAdapter
        viewModel.blockListAction.loading.observe(this, {
            // Only a false value stops the spinner; null or true leave it as it is.
            if (it != null && !it) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            }
        })
        viewModel.cancelBlockAction.configUI(activity = this)
    }

    /**
     * Asks for confirmation first; only the positive button sends the unblock request for this
     * user's id, and cancel just closes the dialog.
     */
    fun cancelBlock(user: User) {
        AlertDialog.Builder(this).setTitle("黑名单").setMessage("确定将 ${user.remark()} 移除黑名单？")
                .setPositiveButton("确定") { _, _ ->
                    viewModel.cancelBlockAction.start(user.id)
                }.setNegativeButton("取消", null).show()
    }

    /**
     * An inner class, so rows can call the enclosing activity's cancelBlock; each row is inflated
     * from item_block.
     */
    inner class BlockAdapter(context: Context): LoadMoreAdapter<User>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_block
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            holder.itemView.run {
                val user = getItem(position) as User
                GlideUtil.loadAvatar(context, findViewById<RoundedImageView>(R.id.iv_avatar), user.avatar)
                findViewById<TextView>(R.id.tv_nickname).text = user.remark()
                findViewById<UserTagsView>(R.id.userTags).user = user
                // Listeners are set again on every bind, so a recycled row always acts on the user
                // it currently shows.
                findViewById<TextView>(R.id.btn_cancel).onClick {
                    cancelBlock(user)
                }
                // Tapping anywhere else on the row opens that user's detail page.
                onClick {
                    // 进入黑名单进入用户详情页面
                    UserDetailActivity.start(context, user)
                }
            }
        }
    }
}
