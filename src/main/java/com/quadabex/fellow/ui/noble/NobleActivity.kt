/*
 * Hosts two fragment pages in a ViewPager under a tab indicator. start passes the wanted tab and
 * sub-tab as extras. onCreate limits the tab to a valid page, lays the header under a transparent
 * status bar, builds the indicator, then the fragments and adapter, and finally selects the
 * starting page. The sub-tab is forwarded unchanged to the ranking fragment's arguments under the
 * same key.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.leaf.library.StatusBarUtil
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.widget.SubNavigator
import com.quadabex.taowo.R
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper

class NobleActivity : BaseActivity<NoViewModel>()  {

    companion object {

        val EXTRA_TAB = "tab"
        val EXTRA_SUB_TAB = "sub_tab"

        fun start(context: Context, tab: Int = 0, subTab : Int = 0) {
            context.startActivity(
                Intent(context, NobleActivity::class.java)
                    .putExtra(EXTRA_TAB, tab)
                    .putExtra(EXTRA_SUB_TAB, subTab))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only 0 and 1 are valid pages. Any other value, such as 5 or -1, falls back to page 0.
        val defaultTab = intent.getIntExtra(EXTRA_TAB, 0).let {
            if (it in 0..1) {
                it
            } else {
                null
            }
        } ?: 0
        setContentView(R.layout.activity_noble)
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setTransparentForWindow(this)
        // The header gets top padding so its content clears the status bar, which the window now
        // draws under.
        StatusBarUtil.setPaddingTop(this, findViewById<FrameLayout>(R.id.layoutHeader))

        initSubNav(defaultTab)

        // The order must match the tab titles in initSubNav, because tab index and pager position
        // are used as the same number.
        val fragments: Array<BaseFragment<NoViewModel>> = arrayOf(
            NobleInfoFragment(),
            NobleRankFragment().apply {
                arguments = Bundle().apply {
                    putInt(EXTRA_SUB_TAB, intent.getIntExtra(EXTRA_SUB_TAB, 0))
                }
            }
        )
        findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
                override fun getCount(): Int = 2

                override fun getItem(position: Int): Fragment = fragments[position]
            }
        // Selecting the page after the adapter is set makes it open on the same tab the indicator
        // was given as its initial index.
        findViewById<ViewPager>(R.id.viewPager).currentItem = defaultTab
    }

    private fun initSubNav(default: Int) {
        val tabs = arrayListOf("贵族等级", "贵族周榜")
        val paddingH = 10.dp
        val itemWidth = 15.dp
        findViewById<MagicIndicator>(R.id.indicator).apply {
            navigator = SubNavigator(
                context = this@NobleActivity,
                titles = tabs,
                initialIndex = default,
                defaultTextSize =  19f,
                selectTextScale =  1f,
                defaultTextColor = -1593835521,
                selectTextColor = Color.WHITE,
                indicatorWidth = paddingH,
                indicatorColor = Color.WHITE,
                extraTabMargin = itemWidth,
                onChange = {
                    this@NobleActivity.findViewById<ViewPager>(R.id.viewPager)
                        .setCurrentItem(it)
                }
            )
            // bind makes the indicator follow pager swipes and page changes. onChange covers the
            // other direction, moving the pager when a tab is tapped.
            ViewPagerHelper.bind(this, this@NobleActivity.findViewById<ViewPager>(R.id.viewPager))
        }
    }

}
