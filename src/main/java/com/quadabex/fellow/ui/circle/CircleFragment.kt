package com.quadabex.fellow.ui.circle

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.ui.circle.view.CircleItemView
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_circle.*

/**
 * 圈子: the joined circles of the circle home above one CircleTypeFragment tab per list type under
 * a shared pull-to-refresh.
 */
class CircleFragment : BaseFragment<NoViewModel>() {

    private val tabs = CircleListType.values()
    private val titles = arrayOf("热门", "日榜", "总榜", "最新")

    /**
     * Read by every tab: a value naming a tab with isRefreshing true asks that tab to reload, and
     * the tab answers with a null tab once its load has started.
     */
    val onRefreshActionData = MutableLiveData<RefreshAction>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_circle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child fragments are kept by the child manager, so each tab's parentFragment is this.
        viewPager.adapter = CirclePagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.offscreenPageLimit = tabs.size
        tabLayout.setViewPager(viewPager)

        refreshLayout.config()
        // The pager is not a scrolling view, so the pull only starts when the current tab's list
        // is at its top.
        refreshLayout.setOnChildScrollUpCallback { _, _ ->
            currentRecyclerView()?.canScrollVertically(-1) ?: false
        }
        refreshLayout.setOnRefreshListener {
            onRefreshActionData.value = RefreshAction(tabs[viewPager.currentItem], true)
        }
        onRefreshActionData.observe(viewLifecycleOwner) {
            if (it != null && !it.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
        }

        btnSearch.onClick {
            startActivity(Intent(requireContext(), CircleSearchActivity::class.java))
        }
        btnCreate.onClick {
            CreateCircleActivity.start(requireContext())
        }
        CacheManager.homeCirclesLiveData.observe(viewLifecycleOwner) { showHomeCircles(it.orEmpty()) }
    }

    override fun onResume() {
        super.onResume()
        CacheManager.refreshHomeCircles()
    }

    /**
     * 我的圈子: the joined circles of the circle home, each with its count of new posts.
     */
    private fun showHomeCircles(circles: List<Circle>) {
        scrollHomeCircles.goneIf(circles.isEmpty())
        viewHomeCircles.removeAllViews()
        for (circle in circles) {
            // Each circle as the circle lists show it, in a card of its own width.
            viewHomeCircles.addView(CircleItemView(requireContext(), null).apply {
                layoutParams = ViewGroup.LayoutParams(300.dp, ViewGroup.LayoutParams.WRAP_CONTENT)
                this.circle = circle
                onClick {
                    CircleDetailActivity.start(context, circle)
                    clearUnread()
                }
            })
        }
    }

    private fun currentRecyclerView(): RecyclerView? {
        val fragment = childFragmentManager.fragments.firstOrNull {
            it is CircleTypeFragment && it.isResumed && it.view != null
        }
        return fragment?.view?.findViewById(R.id.recyclerView)
    }

    inner class CirclePagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

        override fun getItem(position: Int): Fragment {
            return CircleTypeFragment.newInstance(tabs[position])
        }

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
