/*
 * Shows a bottom sheet of room online rankings as swipeable tabs, with drag-to-dismiss turned off.
 * initViews builds a ViewPager whose adapter is given the host activity's FragmentManager, and
 * links it to the tab strip. When dismissal finishes, the adapter's fragments are removed from
 * that manager.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.activity
import com.quadabex.fellow.model.Room
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent

class ChatRoomOnlineRankDialog(val room: Room) : BasePresentViewDialog() {

    override fun initViews(context: Context) {
        super.initViews(context)
        this.enableDragDismiss = false

        // This local shadows the dialog's own container, so the dialog's container is reached
        // below as this.container.
        val container = LayoutInflater.from(context).inflate(R.layout.dialog_room_online_ranks, null)
        container.backgroundResource = R.drawable.bg_white_top_8r
        container.findViewById<ViewPager>(R.id.viewPager).adapter = RoomOnlineRankPagerAdapter(container.activity.supportFragmentManager, 0, room)
        // Keeps up to two pages on each side of the current one alive.
        container.findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2

        val tabLayout = container.findViewById<SlidingTabLayout>(R.id.tabLayout)
        tabLayout.setTextUnselectColor(ContextCompat.getColor(context, R.color.subText))
        tabLayout.setTextSelectColor(ContextCompat.getColor(context, R.color.mainColor))
        tabLayout.setViewPager(container.findViewById(R.id.viewPager))

        // The sheet takes 80% of contentHeight, so 1000 px gives 800 px.
        this.container.addView(container, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.8).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    /**
     * 移除所有标签页的 Fragment
     */
    private fun clearAllTabFragments() {
        context.activity?.supportFragmentManager?.let {
            val transaction = it.beginTransaction()
            val adapter = container.findViewById<ViewPager>(R.id.viewPager).adapter as? RoomOnlineRankPagerAdapter
            val fragments = adapter?.fragments ?: emptyList()
            for (fragment in fragments) {
                transaction.remove(fragment)
            }
            // Runs the removal at once, without a state-saved check. If the adapter is missing or
            // of another type, the list is empty and nothing is removed.
            transaction.commitNowAllowingStateLoss()
        }
    }

    override fun onFinishDismiss() {
        super.onDismiss()
        clearAllTabFragments()
    }
}
