/*
 * Lists the user's packet records in a swipe-to-refresh list that is driven by the view model's
 * refreshAction and adapter. bindViewModel creates the adapter: tapping a row opens that record's
 * results, and reaching the end requests a FOOTER load. onInitialStart starts the first HEADER
 * load and clears the group unread count. The complete observer shows or hides the empty text, and
 * the loading observer stops the spinner.
 */
package com.quadabex.fellow.ui.packet

import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class PacketRecordsActivity : BaseActivity<PacketRecordsViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        findViewById<TextView>(R.id.tvEmpty).text = "目前没有红包记录哦~"
        findViewById<TextView>(R.id.tvTitle).text = "红包记录"
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // The spinner is turned on by hand because this first load does not come from a swipe; the
        // loading observer turns it off.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
        UnreadProvider.getInstance().clearGroupUnread()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Rows whose red_packet_id is null ignore taps.
        viewModel.adapter = PacketRecordsAdapter(this) {
            if (it.red_packet_id != null) {
                PacketResultsActivity.start(this, it.red_packet_id!!)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = viewModel.adapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        viewModel.refreshAction.complete.observe(this, { success ->
            if(success) {
                // This runs only after a successful load, so a failed refresh leaves the empty
                // text as it was.
                findViewById<TextView>(R.id.tvEmpty).visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })
        viewModel.refreshAction.loading.observe(this, { loading ->
            if (!loading) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            }
        })
    }
}
