/*
 * Shows the incoming group join requests in a paged list and lets the user approve or reject them
 * one at a time, or approve all at once. The view model owns the adapter and the refresh action,
 * which this activity starts for the first page, for pull-to-refresh and for load-more. It also
 * watches the action's state to stop the spinner and toggle the empty label. Approve calls go
 * straight to the API, and on success the cached list items are patched in place rather than
 * reloaded.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class GroupNotificationsActivity : BaseActivity<GroupNotificationsViewModel>(){
    companion object {
        /**
         * Builds a plain intent with no extras, so the screen always opens with an empty list that
         * it loads itself.
         */
        fun start(context: Context) {
            val intent = Intent(context, GroupNotificationsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is a generic list screen, so the title, right-hand button text and
        // empty-state text are filled in here.
        setContentView(R.layout.activity_simple_list)
        findViewById<TextView>(R.id.tvTitle).text = "群组通知"
        findViewById<TextView>(R.id.btnTitleRight).text = "全部同意"
        findViewById<TextView>(R.id.tvEmpty).text = "暂无通知"
        // Approve-all asks for confirmation first. Only the positive button calls approveAll, and
        // the null negative listener just dismisses the dialog.
        findViewById<TextView>(R.id.btnTitleRight).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("确认全部同意加入请求吗？")
                .setPositiveButton("确定") { _, _ ->
                    approveAll()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // The spinner is turned on by hand because this first load is not started by a swipe. The
        // loading observer turns it off again.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener{
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
        // Clears the group unread counter as soon as the list is first shown, before the request
        // has finished.
        UnreadProvider.getInstance().clearGroupUnread()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // The adapter gets this activity as its context, and it later casts that context back to
        // call approve, so it must not be built with any other context.
        viewModel.adapter = GroupNotificationsAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = viewModel.adapter
        // Reaching the end of the list asks for the next page with FOOTER, while swipes and the
        // first load use HEADER.
        viewModel.adapter.onLoadMoreListener = object: LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        viewModel.refreshAction.complete.observe(this,
            Observer<Boolean> { complete ->
                if (complete) {
                    // The empty label is re-evaluated only when a refresh completes, and shows
                    // only if no items are loaded.
                    findViewById<TextView>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
                }
            }
        )
        viewModel.refreshAction.loading.observe(this, Observer<Boolean> { start ->
            if (!start) {
                // Any loading-to-false change stops the spinner, whether it came from a pull or
                // from load-more.
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            }
        })



    }

    /**
     * Sends the request id and the decision. On success the matching row gets status 1 for approve
     * or 2 for reject, the codes the adapter reads. If the id is no longer in the list, nothing
     * changes. Errors show a toast, and doFinally hides the loading dialog in both cases.
     */
    fun approve(id: String, approve: Boolean) {
        showLoadingDialog(false)
        ApiService.api.processApply(mapOf("apply_id" to id, "approve" to approve ))
            .compose(RxSchedulers.ioMapMain())
            .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .doFinally { dismissLoadingDialog() }
            .subscribe({
                val index = viewModel.adapter.dataList.indexOfFirst { it.id == id }
                if (index > -1) {
                    viewModel.adapter.dataList[index].status = if (approve) 1 else 2
                    viewModel.adapter.notifyDataSetChanged()
                }
            }, { ToastUtil.showError(it.message) })
    }

    /**
     * On success only pending rows (status 0) are flipped to 1, so statuses [0, 2, 0, 3] become
     * [1, 2, 1, 3] without a reload.
     */
    fun approveAll() {
        showLoadingDialog(false)
        ApiService.api.processApplyAll()
            .compose(RxSchedulers.ioMapMain())
            .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .doFinally { dismissLoadingDialog() }
            .subscribe({
                viewModel.adapter.dataList.filter { it.status == 0 }.forEach { it.status = 1 }
                viewModel.adapter.notifyDataSetChanged()
            }, { ToastUtil.showError(it.message) })
    }


}
