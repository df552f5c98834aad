/*
 * Shows two record lists in swipeable tabs, one per record kind, inside a view pager. The pager
 * adapter builds both fragments up front and pairs each with a title by position, and the tab
 * layout is bound to the pager once the adapter is set.
 */
package com.quadabex.fellow.ui.me.wallet

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_coin_record.*

class CoinRecordActivity : BaseActivity<NoViewModel>() {
    inner class WalletRecordPagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {

        /**
         * Created once per adapter, so each page keeps the same fragment instance; index order
         * must match titles.
         */
        private val fragments = arrayOf(
            WalletRecordFragment.newInstance("coin_record"),
            WalletRecordFragment.newInstance("diamond_record")
        )
        private val titles = arrayOf("猎心币记录", "钻石记录")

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_record)
        // 1 is the androidx constant BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible
        // page is resumed.
        viewPager.adapter = WalletRecordPagerAdapter(supportFragmentManager, 1)
        tabLayout.setViewPager(viewPager)
        // Opens the first tab, jumping straight there without scroll animation.
        viewPager.setCurrentItem(0, false)
    }
}
