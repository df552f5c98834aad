/*
 * Builds the room ranking panel, with a header showing the room owner's avatar and name and a
 * ViewPager of three RoomRankTabFragment pages for this room's round, month and total ranks. The
 * Room arrives through the newInstance arguments and is shared with RoomRankViewModel in
 * bindViewModel. On first visibility the fragment requests favorite info for "round". Its observer
 * then fills in the owner's rank, bio and medal tint.
 */
package com.quadabex.fellow.ui.live.dialog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.ui.live.rank.RoomRankTabFragment
import com.quadabex.fellow.ui.live.rank.RoomRankViewModel
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class RoomRanksFragment : BaseFragment<RoomRankViewModel>() {


    companion object {
        fun newInstance(room: Room): RoomRanksFragment {
            val fragment = RoomRanksFragment()
            val bundle = Bundle()
            bundle.putParcelable("room", room)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var room: Room

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the "room" argument is missing, which happens with any instance not made by
        // newInstance.
        room = requireArguments().getParcelable("room")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_room_rank, container, false)
        // If the room has no owner user, the avatar and nickname stay as laid out and the avatar
        // has no click action.
        room.user?.let { user ->
            GlideUtil.loadAvatar(
                requireContext(),
                view.findViewById(R.id.iv_avatar),
                user.avatar,
                user.gender
            )
            view.findViewById<TextView>(R.id.tv_nickname).text = user.remark()
            view.findViewById<RoundedImageView>(R.id.iv_avatar).onClick {
                UserDetailActivity.start(requireContext(), user)
            }
        }
        // With this behavior, only the selected page reaches the resumed state.
        view.findViewById<ViewPager>(R.id.viewPager).adapter =
            RoomRankPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        // Runs after the adapter is set, so the tabs take their labels from getPageTitle.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById(R.id.viewPager))
        return view
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.room = room
        // The observer is tied to this fragment's lifecycle, and the safe calls on view skip
        // updates when no view exists.
        viewModel.favoriteInfoAction.data.observe(this) {
            it?.let {
                // Example: a null or 0 rank shows "-" and rank 3 shows "3"; the same rank > 0 test
                // picks mainColor or subText for the medal tint below.
                view?.findViewById<TextView>(R.id.tv_rank)?.text =
                    if (0 < (it.rank ?: 0)) it.rank.toString() else "-"
                // The bio comes from the room's owner, not from the fetched info, and fallback
                // text is used when it is null or empty.
                view?.findViewById<TextView>(R.id.tv_bio)?.text =
                    if (room.user?.bio.isNullOrEmpty()) "TA有点懒哦，没写简介呢" else room.user?.bio
                view?.findViewById<ImageView>(R.id.iv_metal)?.imageTintList =
                    ContextCompat.getColorStateList(requireContext(), if (0 < (it.rank ?: 0)) R.color.mainColor else R.color.subText)
            }
        }

    }

    override fun onInitialVisible() {
        super.onInitialVisible()
        // Uses the same "round" key as the first tab.
        viewModel.favoriteInfoAction.start("round")
    }

    inner class RoomRankPagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        /**
         * Titles are indexed in step with fragments, so both lists must keep the same order and
         * length.
         */
        val titles = arrayOf("本场榜", "月榜", "总榜")

        /**
         * Created once per adapter; FragmentPagerAdapter calls getItem only for pages that the
         * child fragment manager does not already hold.
         */
        val fragments = arrayListOf(
            RoomRankTabFragment.newInstance("round", room.id),
            RoomRankTabFragment.newInstance("month", room.id),
            RoomRankTabFragment.newInstance("total", room.id)
        )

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
