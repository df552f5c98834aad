/*
 * Shows a pager of six monthly active gift ranking tabs, oldest month first, and opens on the
 * current month. Tab labels are month numbers. Each page gets a fragment whose argument counts
 * months back from now.
 */
package com.quadabex.fellow.ui.wealth

import android.os.Bundle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_active_gift_rank.*
import java.util.Calendar

class ActiveGiftRankActivity : BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_active_gift_rank)
        setFullScreenStyle()

        val cal = Calendar.getInstance()

        // Calendar.MONTH is zero-based, hence the +1. Starting in March (3), five steps back
        // prepend 2, 1, 12, 11 and 10, giving [10, 11, 12, 1, 2, 3].
        val months = arrayListOf(cal[Calendar.MONTH] + 1)
        repeat(5) {
            cal.add(Calendar.MONTH, -1)
            months.add(0, cal[Calendar.MONTH] + 1)
        }
        viewPager2.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = months.size

            // Tabs run oldest first, so position 5 maps to 0 months back and position 0 maps to 5.
            override fun createFragment(position: Int) =
                ActiveGiftRankFragment.newInstance(months.size - position - 1)
        }
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = months[position].toString() + "月"
        }.attach()

        // Selects the last tab, the current month, without animating.
        viewPager2.setCurrentItem(months.size - 1, false)

    }
}
