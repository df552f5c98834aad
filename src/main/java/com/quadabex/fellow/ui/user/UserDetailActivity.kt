/*
 * Shows a user's profile page: a header row with profile sections, services and gift wall, the
 * user's posts below, and a bottom bar with follow and chat buttons. It is started with a full
 * User, which fills the page at once, or with only an id. onCreate registers for EventBus, gives
 * the view model the user id and adapter, and wires the buttons. bindViewModel observes the view
 * model's actions and starts the first refresh. refresh runs the user, services and posts loads.
 * Each user change passes through reloadUser, which updates the title, the header row and the
 * bottom bar.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.quadabex.fellow.OnMyUserUpdate
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.user.edit.EditProfileActivity
import com.quadabex.fellow.ui.user.edit.EditUserRemarkActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_user_detail.*
import kotlinx.android.synthetic.main.item_user_detail_header.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 用户主页：资料、直播间、圈子/群组、礼物墙、服务和动态
 */
class UserDetailActivity : BaseActivity<UserDetailViewModel>() {

    companion object {
        private const val EXTRA_USER = "user"
        private const val EXTRA_USER_ID = "user_id"

        /**
         * The id is put as well, so both start paths give onCreate an EXTRA_USER_ID.
         */
        fun start(context: Context, user: User) {
            context.startActivity(
                Intent(context, UserDetailActivity::class.java)
                    .putExtra(EXTRA_USER, user)
                    .putExtra(EXTRA_USER_ID, user.id)
            )
        }

        fun start(context: Context, userId: String) {
            context.startActivity(
                Intent(context, UserDetailActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
    }

    private var user: User? = null
    private lateinit var adapter: UserDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        EventBus.getDefault().register(this)

        // The passed user fills the page at once; the server copy replaces it when it arrives.
        user = intent.getParcelableExtra(EXTRA_USER)
        // The id comes from the passed user, otherwise from the id extra, otherwise it is an empty
        // string.
        viewModel.userId = user?.id ?: intent.getStringExtra(EXTRA_USER_ID) ?: ""

        adapter = UserDetailAdapter(this)
        // The view model holds the same adapter, whose replaceServices and refreshPosts take the
        // services and post pages.
        viewModel.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Reaching the footer asks for the next page of posts.
        adapter.onLoad { viewModel.refreshPostsAction.start(RefreshDirection.FOOTER) }

        refreshLayout.config()
        refreshLayout.setOnRefreshListener { refresh() }

        btnMore.onClick { moreAction() }
        btnFollow.onClick {
            user?.let {
                if (it.isMine()) {
                    startActivity(Intent(this, EditProfileActivity::class.java))
                } else {
                    // A follow state of null or false sends true (follow); true sends false
                    // (unfollow).
                    viewModel.followAction.start(it.is_like != true)
                }
            }
        }
        btnChat.onClick {
            user?.let {
                // On the user's own page it is the post button, which asks first how many posts today allows.
                if (it.isMine()) viewModel.checkTodayPostCountAction.start(it.id) else BaseChatActivity.start(this, it)
            }
        }

        // Draws the page from the passed user. When only an id was given, the title is empty and
        // the bottom bar is hidden until the server copy arrives.
        reloadUser()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register in onCreate, so events stop reaching a destroyed page.
        EventBus.getDefault().unregister(this)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.followAction.configUI(this)
        viewModel.blockUserAction.configUI(this)
        viewModel.userShareAction.configUI(this)
        viewModel.checkTodayPostCountAction.configUI(this)

        viewModel.refreshUserAction.data.observe(this) {
            // Null values are skipped, so a cleared result does not blank the page.
            it ?: return@observe
            user = it
            reloadUser()
        }
        viewModel.refreshUserAction.loading.observe(this) {
            // Each load turns the indicator off when it stops loading, and the first of the two to
            // finish hides it.
            if (!it) refreshLayout.isRefreshing = false
        }
        viewModel.refreshPostsAction.loading.observe(this) {
            if (!it) refreshLayout.isRefreshing = false
        }
        viewModel.followAction.data.observe(this) {
            it ?: return@observe
            // Only the local user copy and the bottom bar change; the header row is not redrawn
            // here.
            user?.is_like = it
            ToastUtil.showInfo(if (it) "已关注" else "已取消关注")
            reloadBottom()
        }
        viewModel.blockUserAction.data.observe(this) {
            it ?: return@observe
            user?.is_block = it
            ToastUtil.showInfo(if (it) "已拉黑" else "已取消拉黑")
        }
        viewModel.userShareAction.data.observe(this) { share ->
            share ?: return@observe
            user?.let { UserQrCodeActivity.start(this, it, share) }
            // Cleared so a later observer start does not reopen the share page.
            viewModel.userShareAction.data.value = null
        }
        viewModel.checkTodayPostCountAction.data.observe(this) {
            it ?: return@observe
            // Cleared before acting, so one result opens the editor at most once.
            viewModel.checkTodayPostCountAction.data.value = null
            // Only code 0 opens the post editor, as on a circle's page.
            if (it.code == 0) startActivity(Intent(this, CreatePostActivity::class.java).putExtra("info", it.data?.info))
        }

        // The first load starts after the observers above are set up, so its results reach them.
        refreshLayout.isRefreshing = true
        refresh()
    }

    private fun refresh() {
        // The three loads run side by side. The user result comes back through the observer into
        // reloadUser, and HEADER makes the posts replace the list.
        viewModel.refreshUserAction.start(Unit)
        viewModel.refreshServicesAction.start(Unit)
        viewModel.refreshPostsAction.start(RefreshDirection.HEADER)
    }

    private fun reloadUser() {
        val u = user
        txtTitle.text = u?.remark() ?: ""
        // The adapter's user setter redraws row 0, the header.
        adapter.user = u
        reloadBottom()
    }

    private fun reloadBottom() {
        val u = user
        if (u == null) {
            viewBottom.gone()
            return
        }
        viewBottom.visible()
        // On the user's own page, the follow button edits the profile and the chat button posts,
        // matching the click handlers in onCreate.
        if (u.isMine()) {
            btnFollow.text = "编辑资料"
            btnChat.visible()
            btnChat.text = "发动态"
        } else {
            btnFollow.text = if (u.is_like == true) "已关注" else "关注"
            btnChat.visible()
            btnChat.text = "私聊"
        }
    }

    private fun moreAction() {
        val u = user ?: return
        // On the user's own page only share is listed, so only index 0 can be picked. Indices 1 to
        // 3 exist only for other users.
        val items = if (u.isMine()) {
            arrayOf("分享")
        } else {
            arrayOf("分享", "设置备注", if (u.is_block == true) "取消拉黑" else "拉黑", "举报")
        }
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> viewModel.userShareAction.start(u.id)
                    1 -> EditUserRemarkActivity.start(this, u.id)
                    // Unblocking runs at once; blocking first asks for confirmation.
                    2 -> if (u.is_block == true) {
                        viewModel.blockUserAction.start(false)
                    } else {
                        AlertDialog.Builder(this)
                            .setMessage("拉黑后将不再收到对方的消息，确定拉黑?")
                            .setPositiveButton("确定") { _, _ -> viewModel.blockUserAction.start(true) }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                    // A report goes to the feedback page with the user id and type "user".
                    3 -> FeedbackActivity.start(this, u.id, "user")
                }
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A changed remark is shown under the title and in the header.
        if (resultCode == RESULT_OK) reloadUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMyUserUpdate(event: OnMyUserUpdate) {
        // Only the user's own page follows profile edits.
        if (user?.isMine() == true) {
            // A null cache keeps the current user.
            user = CacheManager.getUser() ?: user
            reloadUser()
        }
    }

    /**
     * Row 0 is the profile header (info, live room, circles, gift wall, services); the posts
     * follow, and LoadMoreAdapter's footer stays last.
     */
    class UserDetailAdapter(context: Context) : LoadMoreAdapter<Post>(context) {
        companion object {
            const val TYPE_POST = 0
            const val TYPE_HEADER = 1
        }

        var user: User? = null
            set(value) {
                field = value
                notifyItemChanged(0)
            }
        private var services: DataList<Service>? = null

        /**
         * The extra row is the header at position 0.
         */
        override fun getItemCount(): Int = super.getItemCount() + 1

        override fun itemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_POST

        override fun convertView(viewType: Int): Any =
            if (viewType == TYPE_HEADER) HeaderView(context) else PostItemView(context, null)

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            // Set on every bind so the built-in views fill the row width.
            holder.itemView.layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            val view = holder.itemView
            if (view is HeaderView) {
                view.bind(user, services)
            } else if (view is PostItemView) {
                view.inUserList = true
                // The header takes row 0, so adapter position 1 shows dataList[0].
                view.post = dataList[position - 1]
            }
        }

        fun replaceServices(data: DataList<Service>) {
            services = data
            // Redraws only the header, which reads `services` on its next bind.
            notifyItemChanged(0)
        }

        fun refreshPosts(data: DataList<Post>, refreshDirection: RefreshDirection) {
            if (refreshDirection == RefreshDirection.HEADER) {
                // HEADER replaces the posts; FOOTER appends a copy of the new page.
                replace(data.list)
            } else {
                addList(ArrayList(data.list))
            }
        }
    }

    class HeaderView(context: Context) : LinearLayout(context) {
        private val hostLevelView = UserHostLevelView(context)
        private val circlesView = UserCirclesView(context)
        private val giftsView = UserGiftsView(context)

        init {
            orientation = VERTICAL
            LayoutInflater.from(context).inflate(R.layout.item_user_detail_header, this)
            // viewSections comes from the layout inflated into this view just above, so it exists
            // by now.
            viewSections.addView(hostLevelView)
            viewSections.addView(circlesView)
            viewSections.addView(giftsView)
        }

        fun bind(user: User?, services: DataList<Service>?) {
            // A null user leaves the header as it was last drawn.
            user ?: return
            val isMe = user.isMine()
            GlideUtil.loadAvatar(context, imgAvatar, user.avatar, user.gender, "hd")
            txtName.text = user.remark()
            user.decorateBadges(txtName, imgVip)
            vUserTags.user = user
            vUserID.user = user
            txtBio.goneIf(user.bio.isNullOrEmpty())
            txtBio.text = user.bio
            // Missing counts show as 0.
            txtFollowCount.text = "关注 ${user.like_count ?: 0}"
            txtFansCount.text = "粉丝 ${user.be_like_count ?: 0}"
            txtVisitCount.text = "访客 ${user.be_visited_count ?: 0}"

            hostLevelView.user = user
            circlesView.user = user
            giftsView.user = user

            // Null services give an empty list, and the services section is hidden.
            val list = services?.list.orEmpty()
            viewServices.goneIf(list.isEmpty())
            // The title shows services.count, not the number of rows listed below.
            txtServicesTitle.text = if (isMe) "我的服务（${services?.count ?: 0}）" else "TA的服务（${services?.count ?: 0}）"
            // The listener is set again on each bind, so it always opens the services of the user
            // now shown.
            btnAllServices.onClick { UserServicesActivity.start(context, user.id) }
            // Old rows are removed first, so a rebind does not add the same services twice.
            listServices.removeAllViews()
            for (service in list) {
                listServices.addView(UserServiceItemView(context).also { it.service = service },
                    LayoutParams(matchParent, wrapContent))
            }
            txtPostsTitle.text = if (isMe) "我的动态" else "TA的动态"
        }
    }
}
