/*
 * Shows a group's member leaderboard screen: a header with the group's avatar, name, gift total
 * and place in the overall group ranking, two tabbed member lists, and a footer with the current
 * user's own rank. The group arrives as a parcelable extra and is stored in the ViewModel first,
 * because the ViewModel's group getter, the tab fragments and every request read it from there.
 * Network replies come back on the main thread, either through LiveData observers or through a
 * direct subscription. Each later refresh of group info re-runs updateUI through the group
 * observer.
 */
package com.quadabex.sm.ui.group.rank

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_group_member_rank.*

class GroupMemberRankActivity : BaseActivity<GroupMemberRankViewModel>() {
    companion object {
        /**
         * Callers must pass the group. Without the "group" extra the ViewModel's group stays null
         * and the first request that reads it throws.
         */
        fun start(context: Context, group: DataGroup) {
            val intent = Intent(context, GroupMemberRankActivity::class.java)
            intent.putExtra("group", group)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_member_rank)
        // This must run before anything reads viewModel.group, because that getter asserts the
        // value is non-null.
        viewModel.groupLiveData.value = intent.getParcelableExtra("group")

        // Tapping the title shows a dialog explaining how the two boards are ranked, with a single
        // dismiss button.
        tvTitle.setOnClickListener { AlertDialog.Builder(this).setTitle("钻石榜规则说明").setMessage("消费榜按照群成员入群后累计消费钻石额进行排序；收入榜按照群成员入群后累计收入钻石额进行排序；\n榜单展示前10名用户；若用户中途退群，则停止累计钻石，再次进群，恢复累计").setPositiveButton("确定", null).show() }

        btnGroupRank.setOnClickListener { GroupRankActivity.start(this, viewModel.group) }
        btnSendGift.setOnClickListener {
            // No data is attached, so the calling screen only receives RESULT_OK when this button
            // closes the screen.
            setResult(Activity.RESULT_OK, null)
            finish()
        }
        groupInfoLayout.setOnClickListener { GroupDetailActivity.start(this, viewModel.group) }

        // Only the visible tab's fragment is resumed. With two pages, a limit of 2 keeps both
        // fragments alive, so switching tabs keeps each list's view.
        viewPager.adapter = RankPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.offscreenPageLimit = 2
        tabLayout.setupWithViewPager(viewPager)

        viewModel.getConsumeRankInfo()
        viewModel.consumeRankInfoData.observe(this) {
            it?.let {
                footer.visible()
                // The footer shows the logged-in user's avatar from the cache, not an avatar from
                // the response.
                GlideUtil.loadAvatar(this, ivAvatar, CacheManager.user?.avatar, CacheManager.user?.gender, "mthumb")
                tvRankTip.text = it.text
                tvConsume.text = "钻石数：${it.consume_coins.formatHotValue()}"
                // The diamond count is hidden when it is zero or less.
                tvConsume.visibleIf(it.consume_coins > 0)
                // A rank of -1 means the user is not on the board and shows as "-". Rank 4 shows
                // "4".
                tvSelfRank.text = if (it.rank == -1) "-" else it.rank.toString()
            }
        }
        // This fires for the intent's group and again each time getGroupInfo re-assigns it.
        viewModel.groupLiveData.observe(this) { it?.let { updateUI(it) } }
        viewModel.getConsumeRankInfo()
        viewModel.getGroupInfo()
        getTotalRank()
    }

    private fun updateUI(group: DataGroup) {
        GlideUtil.loadImage(this, ivGroupAvatar, group.avatar, "mthumb")
        tvGroupName.text = group.name
        // A null gift total is shown as 0.
        tvCoin.text = "钻石数：${(group.total_gift_count ?: 0).formatHotValue()}"
    }

    private fun getTotalRank() {
        // Fetches the overall group ranking list and locates this group in it. A failed request is
        // ignored and leaves the rank views as they were.
        ApiService.api.searchGroupsByType("total_rank", null, true)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // 查找当前群在总榜中的名次
                var index = -1
                // The search stops at the first matching id. The index is zero-based, so a group
                // found at index 2 displays as "3".
                for (i in it.list.indices) {
                    if (it.list[i].id == viewModel.group.id) {
                        index = i
                        break
                    }
                }
                // A group absent from the returned list shows "-" and the alternate ranking icon.
                if (index == -1) {
                    tvRank.text = "-"
                    ivRank.setImageResource(R.mipmap.group_icon_ranking_d)
                } else {
                    tvRank.text = "${index + 1}"
                    ivRank.setImageResource(R.mipmap.group_icon_ranking)
                }
            }, { })
    }

    // getItem passes position == 1 as the isIncome flag, so position 0 is the consume board and
    // position 1 is the income board.
    inner class RankPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        val titles = arrayOf("消费", "收入")
        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): Fragment {
            return GroupMemberRankFragment.newInstance(position == 1)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
