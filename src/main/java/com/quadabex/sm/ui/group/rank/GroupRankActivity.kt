/*
 * Shows a two-tab pager of group rankings for one group. `start` puts the `DataGroup` into the
 * intent, `onCreate` reads it back, and the pager adapter builds one `GroupRankFragment` per entry
 * in `types`. `types` and `titles` are matched by index, so they must keep the same order and
 * length.
 */
package com.quadabex.sm.ui.group.rank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.model.DataGroup
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_rank.*

class GroupRankActivity: BaseActivity<NoViewModel>() {
    companion object {
        /**
         * Each value is passed to a fragment as its rank type; index 0 is the first tab.
         */
        val types = arrayOf("week_rank", "total_rank")

        /**
         * The "group" extra is required, because `onCreate` unwraps it with `!!` and throws if it
         * is missing.
         */
        fun start(context: Context, group: DataGroup) {
            context.startActivity(Intent(context, GroupRankActivity::class.java)
                    .putExtra("group", group))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_rank)
        tvTitle.text = "群榜单"
        // With this behavior only the visible page reaches the resumed state.
        viewPager.adapter = GroupPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, intent.getParcelableExtra("group")!!)
        tabLayout.setupWithViewPager(viewPager)
    }

    inner class GroupPagerAdapter(fm: FragmentManager, behavior: Int, var group: DataGroup): FragmentPagerAdapter(fm, behavior) {
        val titles = arrayOf("周榜", "总榜")

        /**
         * The count comes from `types`, so `titles` must have at least as many entries or
         * `getPageTitle` goes out of bounds.
         */
        override fun getCount(): Int = types.size

        override fun getItem(position: Int): Fragment {
            return GroupRankFragment.newInstance(types[position], group)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
