/*
 * Shows a host's rank pages in a bottom-anchored dialog panel, with tabs bound to a view pager
 * whose pages come from RankPagerAdapter on the activity's fragment manager. initViews builds the
 * panel once, and when the dialog finishes dismissing, the pager's fragments are removed from that
 * manager.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.flyco.tablayout.SlidingTabLayout
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.rank.RankPagerAdapter
import com.quadabex.fellow.ui.live.rank.RankTabFragment
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_room_host_rank.view.*
import org.jetbrains.anko.matchParent

class RoomHostRankDialog(val user: User, val showDayRank: Boolean) : BasePresentViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)

        enableDragDismiss = false
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_host_rank, null)
        val btnBack = view.findViewById<ImageView>(R.id.btnBack)
        btnBack.gone()
        view.setBackgroundResource(R.drawable.bg_white_top_8r)
        // The adapter uses the activity's fragment manager rather than a child manager, which is
        // why clearAllTabFragments removes its fragments on dismiss.
        view.viewPager.adapter = RankPagerAdapter(view.getActivity().supportFragmentManager, 0, user, true)
        // Keeps up to two pages on each side of the current one alive, so switching tabs doesn't
        // rebuild them.
        view.viewPager.offscreenPageLimit = 2
        val tabLayout: SlidingTabLayout = view.tabLayout
        tabLayout.setTextUnselectColor(ContextCompat.getColor(context, R.color.subText))
        tabLayout.setTextSelectColor(ContextCompat.getColor(context, R.color.mainColor))
        tabLayout.setViewPager(view.viewPager)
        // Height is the smaller of 85% of contentHeight and contentHeight minus 50dp: at 2000px
        // with 50dp = 150px it is min(1700, 1850) = 1700, at 800px it is min(680, 650) = 650.
        container.addView(view, RelativeLayout.LayoutParams(
            matchParent,
            Math.min((contentHeight * 0.85).toInt(), contentHeight - 50.dp)
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // Runs after the panel is added because the pager is looked up through container; it opens
        // page index 2 without animation.
        if (!showDayRank) {
            container.viewPager.setCurrentItem(2, false)
        }
    }

    // Removes the rank tab fragments from the activity's fragment manager
    private fun clearAllTabFragments() {
        context.getActivity()?.supportFragmentManager?.let { fragmentManager ->
            fragmentManager.beginTransaction().let {
                // Any adapter other than a RankPagerAdapter, or one with null fragments, yields an
                // empty list, and the empty transaction is still committed.
                val adapter = container.viewPager.adapter
                for (f in if (adapter is RankPagerAdapter) adapter?.fragments
                        ?: arrayListOf() else arrayListOf<RankTabFragment>()) {
                    it.remove(f)
                }
                // Commits synchronously, so the fragments are gone before the log below reads the
                // manager's list.
                it.commitNowAllowingStateLoss()
            }
        }
        Log.d("@@@", "AfterClear:\n" + container.getActivity().supportFragmentManager.fragments.joinToString("\n") { it.toString() })
    }

    override fun onFinishDismiss() {
        super.onDismiss()
        clearAllTabFragments()
    }
}
