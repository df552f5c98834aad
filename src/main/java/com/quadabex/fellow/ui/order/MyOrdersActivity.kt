/*
 * Shows my orders as two tabs, using the follow/fans layout for its pager and tab bar. The adapter
 * gives each tab an OrdersFragment, and setViewPager takes the tab names from getPageTitle.
 */
package com.quadabex.fellow.ui.order

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.taowo.R

/**
 * 我的订单: orders I placed and orders I received, one OrdersFragment each.
 */
class MyOrdersActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_fans)
        findViewById<ViewPager>(R.id.viewPager).adapter = OrdersPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    inner class OrdersPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        /**
         * newInstance(false) is the "我下的单" tab and newInstance(true) the "我接的单" tab, because this
         * order matches `titles`.
         */
        private val fragments = arrayOf(OrdersFragment.newInstance(false), OrdersFragment.newInstance(true))
        private val titles = arrayOf("我下的单", "我接的单")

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
}
