/*
 * Builds the pages for a room's pager: an online-users page, a ranks page, and a gift-records page
 * only when LiveCenter.isMeLiving() is true at construction time. Titles come by position from a
 * fixed three-entry array, so the third title is used only when the third page exists.
 */
package com.quadabex.fellow.ui.live.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.dialog.fragments.ChatRoomGiftRecordsFragment
import com.quadabex.fellow.ui.live.dialog.fragments.RoomOnlineUsersFragment
import com.quadabex.fellow.ui.live.dialog.fragments.RoomRanksFragment

class RoomOnlineRankPagerAdapter(fm: FragmentManager, behavior: Int, val room: Room) : FragmentPagerAdapter(fm, behavior) {
    var fragments: List<Fragment> = mutableListOf<Fragment>(
        RoomOnlineUsersFragment.newInstance(room),
        RoomRanksFragment.newInstance(room),
    )
        .apply {
            if (LiveCenter.isMeLiving()) {
                this += ChatRoomGiftRecordsFragment.newInstance(room)
            }
        }
    private val titles = arrayOf("在线用户", "贡献榜", "送礼记录")
    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount() = fragments.size
    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
