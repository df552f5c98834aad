/*
 * Shows a ranking screen: a ViewPager fed by RankPagerAdapter with day, month and total pages, and
 * a sliding tab bar above it whose text colours mark the selected tab.
 */
package com.quadabex.fellow.ui.live.rank

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.taowo.R
import org.jetbrains.anko.find

class RankActivity : BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_fans)

        val viewPager = find<ViewPager>(R.id.viewPager)
        // With this behaviour only the visible page's fragment is resumed, and the adapter gets no
        // host user, so requests omit host_user_id.
        val adapter = RankPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.adapter = adapter

        val tabLayout = find<SlidingTabLayout>(R.id.tabLayout)
        tabLayout.setTextUnselectColor(ContextCompat.getColor(this, R.color.subText))
        tabLayout.setTextSelectColor(ContextCompat.getColor(this, R.color.mainColor))
        tabLayout.setViewPager(find(R.id.viewPager))
    }
}
