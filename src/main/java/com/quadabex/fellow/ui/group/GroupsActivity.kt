package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_groups.*
import kotlinx.android.synthetic.main.item_joined_group.view.*

class GroupsActivity : BaseActivity<NoViewModel>() {
    companion object {
        /**
         * Order must match the tab buttons in onCreate, since both are indexed by pager position.
         */
        val types = arrayOf("hot", "week_rank", "total_rank", "latest")
        fun start(context: Context) {
            context.startActivity(Intent(context, GroupsActivity::class.java))
        }
    }

    private val adapter by lazy { JoinGroupAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups)
        refreshLayout.setOnRefreshListener {
            // Reloads the joined groups and the tab currently shown.
            GroupStorage.fetchMyGroups()
            (viewPager.adapter as? GroupPagerAdapter)?.current?.headRefresh()
        }
        // Pull-to-refresh only while the app bar is fully expanded
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
            refreshLayout.isEnabled = i == 0
        })
        recyclerView.adapter = adapter
        // With this behavior only the visible fragment is resumed.
        viewPager.adapter = GroupPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        val views = arrayOf(btnHot, btnWeekRank, btnTotalRank, btnLatest)
        views[0].isSelected = true
        views.forEachIndexed { index, view ->
            view.setOnClickListener {
                viewPager.setCurrentItem(index, true)
            }
        }
        // Keeps all four pages alive, so switching tabs never recreates a fragment.
        viewPager.offscreenPageLimit = 4
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override
            fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                views.forEachIndexed { index, view ->
                    view.isSelected = position == index
                }
            }

        })

        viewNotice.onClick {
            GroupNotificationsActivity.start(this)
        }
        myGroupLayout.setOnClickListener {
            // With no cached user the click does nothing.
            CacheManager.getUser()?.let {
                UserGroupsActivity.start(this, it, 1)
            }
        }
        // Hidden until a non-empty list arrives.
        myGroupLayout.gone()
        GroupStorage.groupData.observe(this) {
            // A null value leaves the layout as it is.
            it ?: return@observe
            if (it.isEmpty()) {
                myGroupLayout.gone()
            } else {
                myGroupLayout.visible()

                // The adapter is only replaced for a non-empty list, so an empty list hides the
                // layout but leaves the old items in it.
                adapter.replace(it)
            }
        }
        // Shows the spinner for the first load, as the pull gesture does for later ones.
        refreshLayout.isRefreshing = true
        GroupStorage.fetchMyGroups()
        UnreadProvider.instance.refreshUnread()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        UnreadProvider.instance.unreadData.observe(this) {
            it ?: return@observe
            // A null group_apply hides the whole entry, while 0 keeps the entry and hides only the
            // badge.
            viewNotice.goneIf(it.group_apply == null)
            groupUnread.text = (it.group_apply ?: 0).toString()
            groupUnread.goneIf((it.group_apply ?: 0) == 0)
        }
    }

    fun finishRefresh() {
        refreshLayout.isRefreshing = false
    }

    fun toSearchGroup(view: View) {
        GroupSearchActivity.start(this)
    }

    fun createGroup(view: View) {
        ContentRulesAlertDialog.agreeRules(this, "group") {
            GroupCreateActivity.create(this)
        }
    }

    inner class GroupPagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        var current: GroupsFragment? = null
        override fun getCount() = types.size

        override fun getItem(position: Int) = GroupsFragment.newInstance(types[position])

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Runs whenever the shown page changes, so current tracks the page that a refresh
            // reloads. It is null if the page is not a GroupsFragment.
            current = obj as? GroupsFragment
        }
    }


    inner class JoinGroupAdapter(context: Context) : BaseAdapter<DataGroup>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_joined_group
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                // Overrides the width set by the item layout.
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                val item = getItem(position) as DataGroup
                GlideUtil.loadImage(context, ivGroupAvatar, item.avatar, "mthumb")
                tvGroupName.text = item.name
                tvMemberCount.text = "${item.member_count}人加入"
                setOnClickListener {
                    // Groups where chat is allowed open the chat, and the rest open the detail
                    // page.
                    if (item.canChat)
                        BaseChatActivity.start(context, item)
                    else
                        GroupDetailActivity.start(context, item)
                }
            }
        }

    }
}
