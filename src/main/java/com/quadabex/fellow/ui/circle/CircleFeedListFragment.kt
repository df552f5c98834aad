/*
 * Shows one circle's post feed, hot-sorted or not, in a paged RecyclerView driven by
 * CircleFeedListViewModel. Setup waits until the fragment is first visible: the arguments go into
 * the view model, the adapter is wired to footer loading, and the refresh state drives the empty
 * label and the spinner. EventBus events keep the loaded list in step with posts that are created,
 * deleted or edited elsewhere.
 */
package com.quadabex.fellow.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quadabex.fellow.OnPostCreated
import com.quadabex.fellow.OnPostDeleted
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.feed.PostListAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CircleFeedListFragment : BaseFragment<CircleFeedListViewModel>() {
    companion object {
        /**
         * The arguments are read back in onInitialVisible; missing values fall back to hot sorting
         * and an empty circle id.
         */
        fun newInstance(circleId: String, isHot: Boolean): CircleFeedListFragment {
            val fragment = CircleFeedListFragment()
            val bundle = Bundle().apply {
                putBoolean("isHot", isHot)
                putString("circleId", circleId)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This is only ever read here, so while it is null a finished load stops no spinner.
     */
    var refreshLayout: SwipeRefreshLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The guard stops a second registration when the view is recreated for the same fragment
        // instance; unregistering waits until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return inflater.inflate(R.layout.fragment_circle_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        viewModel.isHot = arguments?.getBoolean("isHot") ?: true
        viewModel.circleId = arguments?.getString("circleId") ?: ""
        viewModel.adapter = PostListAdapter(requireContext()).apply { inCircleList = true }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = viewModel.adapter
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }

        // After each completed refresh, the empty label shows only when no posts are loaded, with
        // the server's empty text or else the default.
        viewModel.refreshAction.complete.observe(this, Observer {
            if (it) {
                requireView().findViewById<View>(R.id.tvEmpty)
                    .visibleIf(viewModel.adapter.dataList.isEmpty())
                requireView().findViewById<TextView>(R.id.tvEmpty).text =
                    viewModel.refreshAction.data.value?.data?.empty ?: "暂无动态"
            }
        })
        // Any finished load, from the header or the footer, clears the pull-to-refresh indicator.
        viewModel.refreshAction.loading.observe(this, Observer {
            if (!it) {
                refreshLayout?.isRefreshing = false
            }
        })
        headRefresh()
    }

    fun headRefresh() {
        // Marks the footer as loading before starting a HEADER refresh; this also runs on first
        // visibility.
        viewModel.adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    @Subscribe
    fun onPostCreated(event: OnPostCreated) {
        // Only posts in this circle are put at the top; the view may be null after it is
        // destroyed.
        if (event.post.circle?.id == viewModel.circleId) {
            viewModel.adapter.add(event.post, 0)
            view?.findViewById<View>(R.id.tvEmpty)?.gone()
        }
    }

    @Subscribe
    fun onPostDeleted(event: OnPostDeleted) {
        // Posts are matched by id; a post that is not loaded gives -1 and is ignored.
        val index = viewModel.adapter.dataList.indexOfFirst { it.id == event.post.id }
        if (index >= 0) {
            viewModel.adapter.remove(index)
        }
    }

    @Subscribe
    fun onPostUpdate(event: OnPostUpdate) {
        val index = viewModel.adapter.dataList.indexOfFirst { it.id == event.post.id }
        if (index >= 0) {
            viewModel.adapter.update(event.post, index)
        }
    }
}
