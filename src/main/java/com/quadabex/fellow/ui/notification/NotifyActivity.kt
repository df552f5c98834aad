/*
 * Shows notifications as three tabs: fans, comments and likes. onCreate gives the pager a
 * NotifyPagerAdapter with one NotifyFragment per type, then ties the sliding tabs to the pager and
 * opens the tab given by the intent. Callers use start, which puts the tab index in the intent.
 */
package com.quadabex.fellow.ui.notification

import android.content.Context
import android.content.Intent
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
 * 消息通知: 粉丝、评论、赞
 */
class NotifyActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_fans)
        // With this behaviour only the visible page is resumed; the other pages stop at started.
        findViewById<ViewPager>(R.id.viewPager).adapter = NotifyPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        // setViewPager reads the tab titles from the adapter's getPageTitle, so the adapter must
        // be set first.
        findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(findViewById<ViewPager>(R.id.viewPager))
        // Index 0 is fans, 1 comments and 2 likes, in the order of the pages below.
        findViewById<ViewPager>(R.id.viewPager).setCurrentItem(intent.getIntExtra(EXTRA_INDEX, 0), false)
    }

    inner class NotifyPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        /**
         * The three fragments are created once per adapter, and their order here sets the tab
         * order and the index meaning.
         */
        private val fragments = arrayOf(
            NotifyFragment.newInstance(NotifyFragment.FANS),
            NotifyFragment.newInstance(NotifyFragment.COMMENT),
            NotifyFragment.newInstance(NotifyFragment.LIKE)
        )
        private val titles = arrayOf("粉丝", "评论", "赞")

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

    companion object {
        private const val EXTRA_INDEX = "index"
        /**
         * ViewPager clamps an index outside 0 to 2 to the nearest valid page.
         */
        fun start(context: Context, index: Int = 0) {
            context.startActivity(Intent(context, NotifyActivity::class.java)
                .putExtra(EXTRA_INDEX, index))
        }
    }
}
