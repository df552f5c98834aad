/*
 * Shows a two-page pager of follow and fans lists, opened on the page the caller asks for. start()
 * puts the page index in the intent, and onCreate reads it back with a default of 0. The pager
 * gets its adapter and tab strip first, and only then is the page selected. The adapter builds
 * both fragments up front and pairs each one by position with a title.
 */
package com.quadabex.fellow.ui.me.follow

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
 * 关注粉丝列表
 */
class FollowFansActivity : BaseActivity<NoViewModel>() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_follow_fans)
    // With this behavior only the visible page reaches RESUMED, and the other page stays at
    // STARTED.
    findViewById<ViewPager>(R.id.viewPager).adapter = FollowFansPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
    // The tab strip reads the page count and titles from the pager's adapter, so the adapter has
    // to be set before this call.
    findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(findViewById<ViewPager>(R.id.viewPager))
    val tabIndex = intent.getIntExtra(EXTRA_INDEX, 0)
    // Passing false skips the scroll animation, and ViewPager clamps an index outside 0..1 to a
    // valid page.
    findViewById<ViewPager>(R.id.viewPager).setCurrentItem(tabIndex, false)
  }

  inner class FollowFansPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
    /**
     * Position 0 is "followers" and position 1 is "fans", which lines up with titles, and these
     * are the type strings the fragment compares against.
     */
    private val fragments = arrayOf(FollowFansFragment.newInstance("followers"), FollowFansFragment.newInstance("fans"))
    private val titles = arrayOf("关注", "粉丝")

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
    fun start(context: Context, index: Int = 0) {
      context.startActivity(Intent(context, FollowFansActivity::class.java)
          .putExtra(EXTRA_INDEX, index))
    }
  }
}
