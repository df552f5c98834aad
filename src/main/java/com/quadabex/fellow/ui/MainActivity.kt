package com.quadabex.fellow.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.OnTabShouldRefreshFeeds
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.ui.circle.CircleFragment
import com.quadabex.fellow.ui.feed.PostListFragment
import com.quadabex.fellow.ui.home.HomeFragment
import com.quadabex.fellow.ui.live.LiveFragment
import com.quadabex.fellow.ui.login.SMSLoginActivity
import com.quadabex.fellow.ui.me.MineFragment
import com.quadabex.fellow.ui.msg.ConversationAdapter
import com.quadabex.fellow.ui.notification.NotifyActivity
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 主页：首页（服务 / 直播）、动态（关注 / 广场）、消息、我的
 */
class MainActivity : BaseActivity<NoViewModel>() {

    companion object {
        private const val EXTRA_TAB = "tab"
        const val EXTRA_LINK = "link"

        /**
         * Clears the task, so the splash and login screens below are gone.
         */
        fun start(context: Context, tab: TAB = TAB.Home) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_TAB, tab as android.os.Parcelable)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    private var currentTab: TAB = TAB.Home

    private val tabViews: Map<TAB, TextView> by lazy {
        mapOf(TAB.Home to tabHome, TAB.Post to tabPost, TAB.Message to tabMessage, TAB.Mine to tabMine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)

        for ((tab, view) in tabViews) {
            view.onClick {
                if (tab == currentTab) {
                    // A second tap on the feeds tab reloads the shown feed.
                    if (tab == TAB.Post) refreshFeeds()
                } else {
                    selectTab(tab)
                }
            }
        }

        // The IM session and the chat stick/mute lists begin with the app's login, here, and the
        // config is read again as the login reads it (the tabs read it as they are made). The live
        // settings are read too, so the chosen mystery identity is in force before a room is entered.
        NimLib.init()
        CacheManager.refreshConfig()
        CacheManager.refreshWealthSettings()
        UserRemarkManager.refreshUserGlobalInfo()
        NimLib.unreadCount.observe(this) {
            val count = it ?: 0
            txtMessageUnread.goneIf(count <= 0)
            txtMessageUnread.text = if (count > 99) "99+" else count.toString()
        }

        val tab = savedInstanceState?.getParcelable<TAB>(EXTRA_TAB)
            ?: intent.getParcelableExtra<TAB>(EXTRA_TAB)
            ?: TAB.Home
        selectTab(tab)
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getParcelableExtra<TAB>(EXTRA_TAB)?.let { selectTab(it) }
        openLink(intent)
    }

    /**
     * A notification clicked while the app was not running comes here with its link.
     */
    private fun openLink(intent: Intent) {
        val link = intent.getStringExtra(EXTRA_LINK)
        if (!link.isNullOrEmpty()) {
            intent.removeExtra(EXTRA_LINK)
            Router.startUri(this, link)
        }
    }

    override fun onResume() {
        super.onResume()
        UnreadProvider.instance.refreshUnread()
        UnreadProvider.instance.refreshOrderCounts()
        CacheManager.refreshUser()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(EXTRA_TAB, currentTab)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun createTabFragment(tab: TAB): Fragment = when (tab) {
        TAB.Home -> HomeTabFragment()
        TAB.Post -> PostTabFragment()
        TAB.Message -> MessageTabFragment()
        TAB.Mine -> MineFragment()
    }

    /**
     * Tab fragments are kept once added; only the shown one is resumed, so each first loads when
     * it is first shown.
     */
    private fun selectTab(tab: TAB) {
        currentTab = tab
        tabViews.forEach { (t, view) -> view.isSelected = t == tab }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        for (t in TAB.values()) {
            val fragment = fm.findFragmentByTag(t.value)
            if (t == tab) {
                if (fragment == null) {
                    transaction.add(R.id.container, createTabFragment(t), t.value)
                } else {
                    transaction.show(fragment)
                    transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                }
            } else if (fragment != null) {
                transaction.hide(fragment)
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED)
            }
        }
        transaction.commitNowAllowingStateLoss()
    }

    private fun refreshFeeds() {
        (supportFragmentManager.findFragmentByTag(TAB.Post.value) as? PostTabFragment)?.refreshCurrent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabShouldRefreshFeeds(event: OnTabShouldRefreshFeeds) {
        refreshFeeds()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogOut(event: OnLogOutEvent) {
        // Several failed requests may each post a logout; the first one does the work.
        if (isFinishing) return
        NimLib.logout()
        CacheManager.logout()
        SMSLoginActivity.start(this, true)
        finish()
    }

    /**
     * A row of text tabs above a pager; the pager resumes only its current page.
     */
    abstract class PagerTabFragment : Fragment() {
        abstract val titles: List<String>
        abstract fun createPage(position: Int): Fragment
        open val defaultPage = 0
        protected lateinit var pager: ViewPager

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val tabRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8.dp, 0, 8.dp, 0)
            }
            root.addView(tabRow, LinearLayout.LayoutParams(matchParent, 44.dp))
            pager = ViewPager(context).apply { id = R.id.main_tab_pager }
            root.addView(pager, LinearLayout.LayoutParams(matchParent, 0, 1f))

            val tabViews = titles.mapIndexed { index, title ->
                TextView(context).apply {
                    text = title
                    textSize = 17f
                    setPadding(10.dp, 0, 10.dp, 0)
                    setTextColor(ContextCompat.getColorStateList(context, R.color.selector_main_text))
                    onClick { pager.currentItem = index }
                }.also { tabRow.addView(it, LinearLayout.LayoutParams(wrapContent, matchParent)) }
            }
            tabViews.forEach { it.gravity = Gravity.CENTER }
            fun select(position: Int) {
                tabViews.forEachIndexed { index, view ->
                    view.isSelected = index == position
                    view.typeface = if (index == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                }
            }
            pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = titles.size
                override fun getItem(position: Int) = createPage(position)
            }
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    select(position)
                }
            })
            pager.currentItem = defaultPage
            select(defaultPage)
            return root
        }

        /**
         * The page fragment FragmentPagerAdapter added for the current item, if it exists yet.
         */
        fun currentPage(): Fragment? =
            childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:${pager.currentItem}")
    }

    /**
     * 首页：服务列表与直播间列表
     */
    class HomeTabFragment : PagerTabFragment() {
        override val titles = listOf("服务", "直播")
        override fun createPage(position: Int): Fragment =
            if (position == 0) HomeFragment() else LiveFragment()
    }

    /**
     * 动态：关注、广场与圈子
     */
    class PostTabFragment : PagerTabFragment() {
        override val titles = listOf("关注", "广场", "圈子")
        override val defaultPage = 1
        override fun createPage(position: Int): Fragment =
            if (position == 2) CircleFragment() else PostListFragment.newInstance(position == 0)

        fun refreshCurrent() {
            if (view == null) return
            (currentPage() as? PostListFragment)?.onTabRefresh()
        }
    }

    /**
     * 消息：互动通知入口与会话列表
     */
    class MessageTabFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            root.addView(TextView(context).apply {
                text = "消息"
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16.dp, 0, 16.dp, 0)
                setTextColor(ContextCompat.getColor(context, R.color.mainText))
            }, LinearLayout.LayoutParams(matchParent, 44.dp))

            // Same tab order as NotifyActivity: fans 0, comment 1, like 2.
            val entries = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            listOf("新粉丝", "评论", "赞").forEachIndexed { index, title ->
                entries.addView(TextView(context).apply {
                    text = title
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setTextColor(ContextCompat.getColor(context, R.color.mainText))
                    onClick { NotifyActivity.start(context, index) }
                }, LinearLayout.LayoutParams(0, 64.dp, 1f))
            }
            root.addView(entries, LinearLayout.LayoutParams(matchParent, wrapContent))
            root.addView(View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            }, LinearLayout.LayoutParams(matchParent, 1))

            val adapter = ConversationAdapter(context)
            val emptyView = TextView(context).apply {
                text = "暂无消息"
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.subText))
            }
            root.addView(emptyView, LinearLayout.LayoutParams(matchParent, 120.dp))
            root.addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                this.adapter = adapter
            }, LinearLayout.LayoutParams(matchParent, 0, 1f))

            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    emptyView.visibleIf(adapter.dataList.isEmpty())
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    emptyView.visibleIf(adapter.dataList.isEmpty())
                }
            })
            NimLib.conversations.observe(viewLifecycleOwner) {
                adapter.replace(it)
            }
            return root
        }
    }
}
