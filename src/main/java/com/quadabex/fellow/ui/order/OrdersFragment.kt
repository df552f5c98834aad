/*
 * Shows a paged list of orders, backed by OrdersListViewModel and OrdersListAdapter and split by
 * the isServer argument. Pull-to-refresh and the first visible moment start a header refresh, and
 * the adapter's load-more callback starts a footer load. The view model's complete and loading
 * LiveData toggle the empty view and the refresh spinner. EventBus events keep items current: new
 * orders and ratings are applied only when receiver is false, and system messages naming an order
 * id make the matching item reload itself.
 */
package com.quadabex.fellow.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import com.quadabex.fellow.OnCreateOrder
import com.quadabex.fellow.OnRateOrder
import com.quadabex.fellow.OnReceiveMessageEvent
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.fragment_orders.*
import kotlinx.android.synthetic.main.fragment_orders.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class OrdersFragment : BaseFragment<OrdersListViewModel>() {

    companion object {

        fun newInstance(isServer: Boolean): OrdersFragment {
            val fragment = OrdersFragment()
            fragment.arguments = bundleOf(
                    "isServer" to isServer
            )
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_orders, container, false)
        view.refreshLayout.config()
        view.refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }
        // onCreateView can run again while the fragment lives on, and unregistering waits for
        // onDestroy, so the check avoids a second registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        return view
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        headRefresh()
    }

    private fun headRefresh() {
        // Shows the spinner for refreshes not started by a pull; the loading observer hides it
        // once loading turns false.
        refreshLayout?.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Missing arguments default to false, which enables the create and rate handlers below.
        viewModel.receiver = arguments?.getBoolean("isServer") ?: false
        viewModel.adapter = OrdersListAdapter(requireContext())
        recyclerView?.adapter = viewModel.adapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        viewModel.refreshAction.complete.observe(this, Observer { complete ->
            if (complete) {
                // The empty view is updated only after a load completes, so it does not show
                // before the first data arrives.
                viewEmpty?.visibleIf(viewModel.adapter.dataList.isEmpty())
            }
        })
        viewModel.refreshAction.loading.observe(this, Observer {
            if (!it) {
                refreshLayout?.isRefreshing = false
            }
        })
    }

    @Subscribe
    fun onCreateOrder(event: OnCreateOrder) {
        if (!viewModel.receiver) {
            // Inserted at position 0 so the new order appears first.
            viewModel.adapter.add(OrderItemViewModel(null, event.order, true), 0)
        }
    }

    @Subscribe
    fun onRateOrder(event: OnRateOrder) {
        if (!viewModel.receiver) {
            // Matches by id; if no loaded item has that id, the event is ignored.
            val vm = viewModel.adapter.dataList.firstOrNull {
                it.order.value.id == event.order.id
            }
            vm?.onUpdateOrder(event.order)
        }
    }

    @Subscribe
    fun onnReceiveMessageEvent(event: OnReceiveMessageEvent) {
        val customMsgList = event.messageList.filter {
            it.remoteExtension?.get("system") as? Boolean == true
        }
        customMsgList.forEach {
            // Messages whose order extension lacks a string id are skipped.
            val orderId = (it.remoteExtension["order"] as? Map<*, *>)?.get("id") as? String ?: return@forEach
            val vm = viewModel.adapter.dataList.firstOrNull { it.order.value.id == orderId }
            vm?.refreshCurrentOrder()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
