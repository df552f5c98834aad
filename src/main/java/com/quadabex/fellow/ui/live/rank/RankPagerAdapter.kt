/*
 * Supplies three ranking pages (day, month, total), each a RankTabFragment built once with the
 * same host user and receive flag, with titles matched by index.
 */
package com.quadabex.fellow.ui.live.rank

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.model.User

class RankPagerAdapter(fm: FragmentManager, behavior: Int, val hostUser: User? = null, val showReceive: Boolean = false) : FragmentPagerAdapter(fm, behavior) {

    val fragments: MutableList<RankTabFragment> = mutableListOf(
            RankTabFragment.newInstance("day", hostUser,showReceive),
            RankTabFragment.newInstance("month", hostUser,showReceive),
            RankTabFragment.newInstance("total", hostUser,showReceive)
    )

    /**
     * Titles line up with fragments by position, so both must keep the same order and length.
     */
    private val titles = arrayOf("日榜", "月榜", "总榜")

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
