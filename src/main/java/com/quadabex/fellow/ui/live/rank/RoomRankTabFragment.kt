/*
 * Shows two rank lists for one room as swipeable pages under a tab strip. onCreate reads the
 * action and room id from the arguments set by newInstance. onCreateView then builds a
 * TabStateAdapter whose two list fragments share those values, and TabLayoutMediator keeps each
 * tab bound to the page at the same position.
 */
package com.quadabex.fellow.ui.live.rank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.taowo.R

class RoomRankTabFragment : BaseFragment<NoViewModel>() {

    lateinit var action: String
    lateinit var roomId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing action falls back to an empty string, but a missing roomId makes the !! below
        // throw, so the fragment needs both keys that newInstance writes.
        action = requireArguments().getString("action", "")
        roomId = requireArguments().getString("roomId")!!
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_room_ram_tab, container, false)

        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        // The inner adapter reads action and roomId when it is built, so it only works after
        // onCreate has set them.
        viewPager.adapter = TabStateAdapter(this)

        val tabLayout = view.findViewById<TabLayout>(R.id.rank_tab_layout)

        // Titles are picked by page position, so this array must stay in the same order as the
        // adapter's fragments, with contribution at 0 and charm at 1.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            arrayOf("贡献", "魅力")[position].also { tab.text = it }
        }.attach()

        return view
    }

    inner class TabStateAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Both list fragments are built as soon as the adapter is created. They differ only in the
         * rank type passed second.
         */
        var fragments: Array<RoomRankListFragment> = arrayOf(
                RoomRankListFragment.newInstance(action, "new_contribute", roomId),
                RoomRankListFragment.newInstance(action, "charm", roomId)
        )

        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }
    }

    companion object {
        fun newInstance(action: String, roomId: String): RoomRankTabFragment {
            val f = RoomRankTabFragment()
            f.arguments = Bundle().apply {
                putString("action", action)
                putString("roomId", roomId)
            }
            return f
        }
    }
}
