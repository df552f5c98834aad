/*
 * Shows a pull-to-refresh list of followed or public square posts, chosen by the isFollow
 * argument, with data and paging kept in PostListViewModel. Loading waits for onInitialVisible,
 * which attaches the adapter, starts a HEADER refresh and wires the scroll-to-top button and
 * FOOTER paging. Pulling the list and onTabRefresh also start HEADER refreshes. Post events from
 * EventBus edit the adapter's list while the view exists.
 */
package com.quadabex.fellow.ui.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.OnPostCreated
import com.quadabex.fellow.OnPostDeleted
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_post_list.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PostListFragment : BaseFragment<PostListViewModel>() {
    /**
     * Holds the floating-window subscription and is cleared in onDestroyView, so it does not
     * outlive the view.
     */
    private val disposable = CompositeDisposable()

    companion object {
        fun newInstance(isFollow: Boolean) =
            PostListFragment().apply {
                // Read in onInitialVisible; a missing argument falls back to false, which selects
                // the square feed.
                arguments = Bundle().apply { putBoolean("isFollow", isFollow) }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so post events are only handled while a
        // view exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_post_list, container, false).also {
            it.refreshLayout.config()
            it.refreshLayout.setOnRefreshListener { viewModel.refreshAction.start(RefreshDirection.HEADER) }
            it.btnTop.invisible()
            it.btnTop.onClick {
                it.btnTop.invisible()
                // A null adapter counts as zero items, so the jump is skipped on an empty or
                // unattached list.
                if (it.recyclerView.adapter?.itemCount ?: 0 > 0) {
                    it.recyclerView.scrollToPosition(0)
                }
            }
        }
    }

    fun onTabRefresh() {
        // Returns early while a refresh is already spinning, so repeated calls do not start
        // overlapping HEADER requests.
        view?.refreshLayout?.let { if (it.isRefreshing == true) return }
        if (!viewModel.adapter.dataList.isNullOrEmpty()) {
            view?.recyclerView?.scrollToPosition(0)
        }
        view?.refreshLayout?.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.adapter = PostListAdapter(this.requireContext())
        disposable.add(
            LiveCenter.floating
                .onMain()
                .subscribe { floating ->
                    // Lift the scroll-to-top button above the live floating window while a room is shown
                    this.view?.btnTop!!.run {
                        (layoutParams as RelativeLayout.LayoutParams).let {
                            // The margin is 35 dp with no room and 92 dp while a room is shown.
                            it.bottomMargin = if (floating.room == null) 35.dp else 92.dp
                            layoutParams = it
                        }
                    }
                }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        disposable.clear()
    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // Set before the first request, because the request callback picks followedFeeds or
        // squareFeeds from this flag.
        viewModel.isFollow = arguments?.getBoolean("isFollow") ?: false

        // Uses the adapter created in onViewCreated, and shows the spinner before the first HEADER
        // request.
        view?.recyclerView?.adapter = viewModel.adapter
        view?.refreshLayout?.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)

        view?.recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (recyclerView.layoutManager as? LinearLayoutManager)?.let {
                    // The button stays hidden while the first visible position is 0 to 2; position
                    // 3 reveals it.
                    view?.btnTop!!.invisibleIf(it.findFirstVisibleItemPosition() <= 2)
                }
            }
        })

        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                // A FOOTER request continues from the viewModel's stored next cursor instead of
                // the start.
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }

        viewModel.refreshAction.complete.observe(this) {
            if (it) {
                // The empty view appears only after a completed request leaves the list empty.
                view?.viewEmpty?.visibleIf(viewModel.adapter.dataList.isNullOrEmpty())
            }
        }
        // Stops the spinner whenever loading turns false, whichever direction started it.
        viewModel.refreshAction.loading.observe(this) { if (!it) view?.refreshLayout?.isRefreshing = false }
    }


    @Subscribe
    fun onPostCreated(event: OnPostCreated) {
        // The followed feed takes every new post at the top; the square feed skips only posts
        // whose circle has is_public == false, so a post with no circle is still added.
        if (viewModel.isFollow || event.post.circle?.is_public != false) {
            viewModel.adapter.add(event.post, 0)
        }
    }

    @Subscribe
    fun onPostDeleted(event: OnPostDeleted) {
        // Matched by id; a post not in this list is ignored.
        var index = viewModel.adapter.dataList.indexOfFirst { it.id == event.post.id }
        if (index >= 0) {
            viewModel.adapter.remove(index)
        }
    }

    @Subscribe
    fun onPostUpdate(event: OnPostUpdate) {
        var index = viewModel.adapter.dataList.indexOfFirst { it.id == event.post.id }
        if (index >= 0) {
            viewModel.adapter.update(event.post, index)
        }
    }
}
