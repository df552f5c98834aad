/*
 * Shows one user's circles as pages in a ViewPager with a tab strip. start() carries the user ID
 * and a creator flag in the Intent, and onCreate reads them back before it builds the pager.
 * isMe() compares that ID with the cached current user ID, and this decides the page count. The
 * viewer's own circles get a joined page and a created page. Another user's circles get only the
 * joined page, a hidden tab strip and a different title.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_user_circles.*

class CircleOfUserActivity : BaseActivity<NoViewModel>() {

    // 被查看圈子的用户ID
    var userId = ""

    companion object {

        private const val EXTRA_USER_ID = "user"

        // userId为你的id 标示查看自己的圈子
        fun start(context: Context, userId: String, toCreator: Boolean = false) {
            Intent(context, CircleOfUserActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                // The "Creator" key is a bare literal, not a constant, so the read in onCreate
                // must use the same spelling.
                putExtra("Creator", toCreator)
                context.startActivity(this)
            }
        }
    }

    fun isMe(): Boolean {
        return CacheManager.getUserId() == userId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_circles)
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        // userId must be assigned before this line, because the adapter's fragments initializer
        // calls isMe() and passes userId into each fragment.
        viewPager.adapter = PagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        // A limit of 2 keeps both pages of the two-page case alive when the user switches between
        // them.
        viewPager.offscreenPageLimit = 2
        tabLayout.setViewPager(viewPager)
        if (!isMe()) {
            tabLayout.invisible()
            tvTitle.text = "TA的圈子"
        }
        // Page 1 exists only when isMe() is true, so the creator flag is ignored for other users.
        // Passing false switches without the scroll animation.
        if (isMe() && intent.getBooleanExtra("Creator", false)) {
            viewPager.setCurrentItem(1, false)
        }
    }

    inner class PagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

        /**
         * The fragments are built once, when the adapter is constructed, and getCount() follows
         * this array's size: 2 for the viewer's own circles, 1 for anyone else.
         */
        val fragments = if (isMe()) {
            arrayOf(CircleOfUserFragment.newInstance(false, userId), CircleOfUserFragment.newInstance(true, userId))
        } else {
            arrayOf(CircleOfUserFragment.newInstance(false, userId))
        }

        /**
         * There are always two titles. With one fragment, getCount() is 1, so only index 0 is ever
         * requested.
         */
        val titles = arrayOf("我加入的", "我创建的")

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
