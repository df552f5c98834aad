/*
 * Shows one room's contribution ranking. The header holds the room owner's profile, three pages
 * hold per-period lists, and a footer shows the viewer's own standing and a reward button.
 * onCreate reads the Room extra, gives it to the view model and starts the initial "round"
 * requests. bindViewModel observes the results and fills the header medal and footer texts. The
 * position of each tab, the index into actions and the index into the adapter's titles all refer
 * to the same period, so the three must stay in the same order.
 */
package com.quadabex.fellow.ui.live.rank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.OnRoomShouldSendGift
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_room_rank.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

class RoomRankActivity : BaseActivity<RoomRankViewModel>() {
    companion object {
        /**
         * Key of the Parcelable Room that onCreate force-unwraps, so the screen must be opened
         * with this extra set, as start does.
         */
        const val EXTRA_ROOM = "room"

        /**
         * Index i is the request action for tab i. The adapter, the tab listener and the score
         * label all index this array by tab position.
         */
        val actions = arrayOf("round", "week", "total")

        fun start(context: Context, room: Room) {
            context.startActivity(Intent(context, RoomRankActivity::class.java).putExtra(EXTRA_ROOM, room))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_rank)
        findViewById<TextView>(R.id.tvTitle).text = "房间榜"
        findViewById<TextView>(R.id.btnTitleRight).also {
            it.visible()
            it.text = "总榜"
            it.setTextColorResource(R.color.mainColor)
            it.setBackgroundResource(R.drawable.bg_blue_stroke_12r)
            (it.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = it.dip(15)
        }
        // Opens RankActivity, a separate screen, rather than switching a tab here.
        findViewById<TextView>(R.id.btnTitleRight).onClick {
            startActivity(Intent(findViewById<TextView>(R.id.btnTitleRight).context, RankActivity::class.java))
        }

        // Throws if the extra is absent.
        val room = intent.getParcelableExtra<Room>(EXTRA_ROOM)!!

        room.user?.run {
            GlideUtil.loadAvatar(this@RoomRankActivity, iv_avatar, avatar, gender)
            tv_nickname.text = remark()
            tv_bio.text = if (bio.isNullOrEmpty()) "Ta有点懒哦，没写简介呢" else bio
            iv_avatar.onClick {
                UserDetailActivity.start(this@RoomRankActivity, this)
            }
        }
        CacheManager.getUser()?.run {
            GlideUtil.loadAvatar(this@RoomRankActivity, iv_self_avatar, avatar, gender)
        }

        // With three pages and a limit of 3, no tab fragment is dropped while swiping.
        viewPager2.offscreenPageLimit = 3
        // This behavior lets only the visible page reach the resumed state.
        viewPager2.adapter = RoomRankPagerAdapter(supportFragmentManager, androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        tabLayout.setupWithViewPager(viewPager2)
        // The adapter's getItem reads viewModel.room.id, so room must be assigned before the pager
        // creates its pages.
        viewModel.run {
            this.room = room
            // Favorite info is fetched only for rooms that have an owner. The own-rank request
            // uses "round" to match tab 0, which is selected first.
            if (room.user != null) this.favoriteInfoAction.start("round")
            updateCurrentRank("round")
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The viewer's own rank is refreshed only when the room owner is someone else;
                // a room without a user is treated as someone else's.
                if (room.user?.isMine() != true) {
                    // The position maps to an action; for example, position 1 requests "week".
                    viewModel.updateCurrentRank(actions[tab.position])
                }
            }
        })

        // The screen closes first, then the event is posted for whichever subscriber handles gift
        // sending.
        btn_reward.onClick {
            finish()
            EventBus.getDefault().post(OnRoomShouldSendGift())
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.favoriteInfoAction.data.observe(this) { info ->
            info?.run {
                // A null, zero or negative rank shows a dash and a subText-tinted medal. A rank of
                // 3 shows "3" with a mainColor tint.
                tv_rank.text = if ((rank ?: 0) > 0) rank.toString() else "-"
                iv_metal.imageTintList = ContextCompat.getColorStateList(this@RoomRankActivity, if ((rank ?: 0) > 0) R.color.mainColor else R.color.subText)
            }
        }

        viewModel.currentRankLiveData.observe(this) {
            it?.run {
                // A null rank becomes -1, which the branches below treat as "has not contributed".
                val rank = rank ?: -1

                tv_self_rank.text = if (rank < 0) "-" else this.rank.toString()
                if (rank == -1) {
                    tv_contribute_tip.text = "你还没有打赏过TA哦！"
                } else if (rank == 1) {
                    tv_contribute_tip.text = "恭喜你目前傲居榜首！"
                } else {
                    // The gap is the previous entry's score minus the viewer's score. If preview
                    // is null the gap is 1, and a gap of zero or less is shown as 1. For example,
                    // preview 120 and score 100 give 20, and a tie at 100 gives 1.
                    val needNum = preview?.let { preScore -> preScore - score } ?: 1
                    tv_contribute_tip.text = "还差${if (needNum > 0) needNum else 1}就能超过前一名！"
                }
                if (score > 0) {
                    tv_score_tip.visible()
                    // The label follows the currently selected tab, not the action that produced
                    // this data.
                    tv_score_tip.text = when (actions[tabLayout.selectedTabPosition]) {
                        "round" -> "本场贡献 $score"
                        "week" -> "本周贡献 $score"
                        "total" -> "总贡献 $score"
                        else -> ""
                    }
                } else {
                    tv_score_tip.gone()
                }
                btn_reward.text = if (score > 0) "继续打赏" else "打赏"
                // A resource id of 0 removes the start drawable, so the gift icon only shows while
                // score is zero or less.
                btn_reward.setCompoundDrawablesRelativeWithIntrinsicBounds(if (score > 0) 0 else R.mipmap.rank_gift, 0, 0, 0)
            }
        }
    }

    inner class RoomRankPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        private val titles = arrayOf("本场榜", "周榜", "总榜")
        override fun getItem(position: Int): Fragment {
            // Each page gets its tab's action and the room id from the view model.
            return RoomRankTabFragment.newInstance(actions[position], viewModel.room.id)
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
