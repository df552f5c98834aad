/*
 * Shows one circle's members in a paged, pull-to-refresh list, with a live search list above it
 * and admin tools for managing members. The circle arrives as an intent extra; onCreate wires the
 * refresh and search controls, bindViewModel attaches one adapter per list, and onInitialStart
 * starts the first header refresh. Each search text change cancels the previous search request and
 * refills the second adapter. The isManaging flag is shared with the inner adapter and decides
 * whether rows show a manage button. Tapping that button opens an action menu, then a confirmation
 * dialog, then an API request whose success updates the adapter's rows in place.
 */
package com.quadabex.fellow.ui.circle

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.CircleMember
import com.quadabex.fellow.model.MemberRole
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.circle.CircleMembersActivity.AdminAction.*
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_circle_members.*
import kotlinx.android.synthetic.main.item_circle_member_list.view.*

class CircleMembersActivity : BaseActivity<CircleMemberListViewModel>() {
    companion object {
        private const val EXTRA_CIRCLE = "circle"

        /**
         * putExtra stores the circle under EXTRA_CIRCLE, and onCreate reads it back with
         * getParcelableExtra.
         */
        fun start(context: Context, circle: Circle) {
            val intent = Intent(context, CircleMembersActivity::class.java).apply {
                putExtra(EXTRA_CIRCLE, circle)
            }
            context.startActivity(intent)
        }
    }

    // Read from the intent in onCreate, so any use before that throws; its isAdmin and isCreator
    // checks decide which controls and actions appear.
    lateinit var circle: Circle
    // Read by both adapters while binding rows, so every change must be followed by a rebind, as
    // toggleManage does.
    private var isManaging = false
    // Holds the in-flight search request so it can be cancelled by the next text change or by
    // onDestroy.
    private var searchDispose: Disposable? = null
    // The last text acted on; it starts empty, so an initial empty text is ignored.
    private var searchingText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circle = intent.getParcelableExtra(EXTRA_CIRCLE)
        setContentView(R.layout.activity_circle_members)
        // The circle id is handed to the view model here, before any refreshAction.start call in
        // this class.
        viewModel.circleId = circle.id
        refreshLayout.config()
        refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }

        // Only circle admins get the manage toggle.
        btnManage.goneIf(!circle.isAdmin())
        btnManage.onClick { toggleManage() }
        // Both buttons are shown and hidden through alpha alone, so both stay laid out;
        // toggleManage swaps the two values.
        btnDone.alpha = 0.0f

        // The search list keeps its layout space and stays hidden until there is text to search.
        recyclerViewSearch.invisible()
        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every change forwards the whole current text; onSearchTextChange drops repeats of
            // the same text.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                onSearchTextChange(p0?.toString() ?: "")
            }
        })
    }

    override fun onDestroy() {
        // Cancels a pending search so its callback cannot touch the adapter after the screen is
        // gone.
        searchDispose?.dispose()
        super.onDestroy()
    }

    private fun toggleManage() {
        isManaging = !isManaging
        // Both lists are rebound because onBindItemViewHolder reads isManaging to show or hide
        // each row's manage button.
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerViewSearch.adapter?.notifyDataSetChanged()
        btnManage.alpha = if (isManaging) 0f else 1f
        btnDone.alpha = if (isManaging) 1f else 0f
    }

    override fun onInitialStart() {
        super.onInitialStart()
        // The spinner is shown directly because this first load is started in code rather than by
        // a pull; the loading observer in bindViewModel turns it off.
        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    private fun onSearchTextChange(text: String) {
        if (searchingText == text) {
            return
        }
        searchingText = text
        // Clearing the text hides the search list and leaves the full member list in view.
        recyclerViewSearch.visibleIf(text.isNotEmpty())
        val adapter = recyclerViewSearch.adapter as CircleMemberListAdapter
        // The old request is cancelled before the adapter is cleared. If "a" and then "ab" are
        // typed quickly, the "a" response is dropped and only the "ab" results are shown.
        searchDispose?.dispose()
        adapter.clear()
        if (text.isNotEmpty()) {
            adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
            searchDispose = ApiService.api
                .circleSearchMember(circle.id, searchingText, "")
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // Search results are not paged; one response replaces the whole list.
                    adapter.replace(it.list)
                    adapter.setLoadMoreState("")
                }, {
                    // On failure the loading footer is cleared and the error message is shown as a
                    // toast.
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.NONE)
                    ToastUtil.showError(it.message)
                })
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Only the main list's adapter is held by the view model and paged by it. The search
        // adapter is a separate instance that only onSearchTextChange fills.
        viewModel.adapter = CircleMemberListAdapter(this)
        recyclerView.adapter = viewModel.adapter
        recyclerViewSearch.adapter = CircleMemberListAdapter(this)
        // When the main list asks for more rows, a footer refresh fetches the next page.
        viewModel.adapter.onLoad {
            viewModel.refreshAction.start(RefreshDirection.FOOTER)
        }

        // Any false loading value stops the pull spinner, whether the load came from the header or
        // the footer.
        viewModel.refreshAction.loading.observe(this) {
            if (!it) {
                refreshLayout?.isRefreshing = false
            }
        }
    }

    // Each action has one menu label; the when in getTitle covers every constant, so a new
    // constant will not compile until it has a title.
    enum class AdminAction {
        ADD_ADMIN, REMOVE_ADMIN, TRANSFER, MUTE, UN_MUTE, REMOVE, MUTE_AND_REMOVE;

        fun getTitle(): String {
            return when (this) {
                ADD_ADMIN -> "添加管理员"
                REMOVE_ADMIN -> "撤销管理员"
                TRANSFER -> "转让圈子"
                MUTE -> "禁言"
                UN_MUTE -> "取消禁言"
                REMOVE -> "移除"
                MUTE_AND_REMOVE -> "移除并禁言"
            }
        }
    }

    // Declared as an inner class so it can read the activity's circle and isManaging and use its
    // loading dialog and compositeDisposable.
    inner class CircleMemberListAdapter(context: Context) : LoadMoreAdapter<CircleMember>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_circle_member_list
        }

        @SuppressLint("SetTextI18n")
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            with(holder.itemView) {
                val data = getItem(position)
                GlideUtil.loadAvatar(context, imgAvatar, data.user?.avatar, data.user?.gender)
                txtUserName.text = data.user?.remark()
                data.user?.decorateBadges(txtUserName, imgVip)
                txtMuted.goneIf(!data.mute)
                userTags.user = data.user
                txtBio.text = data.user?.bio
                // A missing last_active value is passed on as 0.
                txtActive.text = TimeUtil.fromNowActive((data.user?.last_active ?: 0).toDouble(), false)

                // Recycled rows keep their old visibility, so the button is hidden first and shown
                // again only when the rules below allow it.
                btnManage.gone()
                // A row with no user makes the comparison false, so it never gets the button. A
                // creator can manage every non-creator row. An admin who fails the creator check
                // can manage only rows that are not admins.
                if (this@CircleMembersActivity.isManaging && data.user?.isMine() == false) {
                    if (circle.isCreator() && !data.isCreator()) {
                        btnManage.visible()
                    } else if (circle.isAdmin() && !data.isAdmin()) {
                        btnManage.visible()
                    }
                }
                // The listener is set again on every bind so it acts on this row's current member.
                btnManage.onClick {
                    manageMember(data)
                }

                // A section header is shown wherever the role differs from the previous item
                val previousRole = if (position == 0) -1 else getItem(position - 1).role
                if (previousRole != data.role) {
                    txtTitle.visible()
                    txtTitle.text = when (data.role) {
                        MemberRole.creator.value -> "圈主"
                        MemberRole.admin.value -> "管理员"
                        MemberRole.member.value -> "成员"
                        else -> ""
                    }
                } else {
                    txtTitle.gone()
                }
                // Opens the member's profile; a row without a user does nothing.
                viewCell.onClick {
                    data.user?.let {
                        UserDetailActivity.start(context, it)
                    }
                }
            }
        }

        /**
         * Builds the menu from the viewer's rights. A creator managing a muted admin gets
         * [REMOVE_ADMIN, TRANSFER, UN_MUTE, REMOVE, MUTE_AND_REMOVE], and an admin gets only the
         * last three. Dialog titles come from the same list, so the tapped index selects the
         * matching action.
         */
        fun manageMember(member: CircleMember) {
            if (!circle.isAdmin()) {
                return
            }
            val actioList = ArrayList<AdminAction>()
            if (circle.isCreator()) {
                actioList.addAll(
                    arrayOf(
                        if (member.isAdmin()) REMOVE_ADMIN else ADD_ADMIN,
                        TRANSFER
                    )
                )
            }
            actioList.addAll(
                arrayOf(
                    if (member.mute) UN_MUTE else MUTE,
                    REMOVE,
                    MUTE_AND_REMOVE
                )
            )

            AlertDialog.Builder(context)
                .setTitle("管理")
                .setItems(actioList.map { it.getTitle() }
                    .toTypedArray()) { dialog, which ->
                    handleAction(actioList[which], member)
                }.show()
        }

        private fun handleAction(
            action: AdminAction,
            member: CircleMember
        ) {
            // A member without a user gets no dialog, since every request needs the user's id.
            val user = member.user ?: return
            // Each action asks for confirmation first. Only the positive button sends a request,
            // and cancelling changes nothing.
            when (action) {
                ADD_ADMIN -> {
                    AlertDialog.Builder(context)
                        .setTitle("设置为管理员")
                        .setMessage("TA将有权限管理圈子成员和圈子发帖")
                        .setPositiveButton("确定") { _, _ -> addAdmin(user) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                REMOVE_ADMIN -> {
                    AlertDialog.Builder(context)
                        .setTitle("撤销管理员")
                        .setMessage("TA将失去管理圈子的权限")
                        .setPositiveButton("确定") { _, _ -> removeAdmin(user) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                TRANSFER -> {
                    AlertDialog.Builder(context)
                        .setTitle("转让圈子")
                        .setMessage("确认转让圈子给${user.remark()}?\n转让后您将失去管理功能")
                        .setPositiveButton("确定") { _, _ -> transferTo(user) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                MUTE -> {
                    AlertDialog.Builder(context)
                        .setTitle("禁言")
                        .setMessage("确定禁言 ${user.remark()}? \n禁言后将无法在当前圈子发帖和评论")
                        .setPositiveButton(
                            "确定"
                        ) { _, _ -> mute(user) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                UN_MUTE -> {
                    AlertDialog.Builder(context)
                        .setTitle("禁言")
                        .setMessage("确定解除禁言 ${user.remark()}?")
                        .setPositiveButton(
                            "确定"
                        ) { _, _ -> unmute(user) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                REMOVE -> {
                    AlertDialog.Builder(context)
                        .setTitle("移除")
                        .setMessage("确定将 ${user.remark()} 移除圈子?")
                        .setPositiveButton("确定") { _, _ -> removeMember(user, false) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
                MUTE_AND_REMOVE -> {
                    AlertDialog.Builder(context)
                        .setTitle("移除并禁言")
                        .setMessage("确定将 ${user.remark()} 移除并禁言")
                        .setPositiveButton("确定") { _, _ -> removeMember(user, true) }
                        .setNegativeButton("取消") { _, _ -> }
                        .show()
                }
            }
        }

        /**
         * Only a toast follows success; the rows and circle are not updated here.
         */
        private fun transferTo(user: User) {
            _request(ApiService.api.circleTransfer(circle.id, mapOf("user_id" to user.id))) {
                ToastUtil.showInfo("已将圈子转让给 ${user.remark()}")
            }
        }

        private fun addAdmin(user: User) {
            _request(ApiService.api.circleAddAdmin(circle.id, mapOf("user_id" to user.id))) {
                ToastUtil.showInfo("已将 ${user.remark()} 设置为管理员")
                // Moves the row into the admin group and rebinds so the section headers follow.
                onRoleChanged(user, MemberRole.admin.value)
            }
        }

        private fun removeAdmin(user: User) {
            _request(ApiService.api.circleRemoveAdmin(circle.id, mapOf("user_id" to user.id))) {
                ToastUtil.showInfo("已移除管理员 ${user.remark()}")
                onRoleChanged(user, MemberRole.member.value)
            }
        }

        private fun mute(user: User) {
            _request(ApiService.api.circleMuteUser(circle.id, mapOf("user_id" to user.id))) {
                ToastUtil.showInfo("已禁言 ${user.remark()}")
                // Only the first row with this user id is updated; the rebind then shows or hides
                // its muted label.
                dataList.firstOrNull { it.user?.id == user.id }?.mute = true
                notifyDataSetChanged()
            }
        }

        private fun unmute(user: User) {
            _request(ApiService.api.circleUnMuteUser(circle.id, mapOf("user_id" to user.id))) {
                ToastUtil.showInfo("已取消禁言 ${user.remark()}")
                dataList.firstOrNull { it.user?.id == user.id }?.mute = false
                notifyDataSetChanged()
            }
        }

        private fun removeMember(user: User, muted: Boolean) {
            // The mute flag goes in the request body next to the user id, so one call removes the
            // member and, when asked, also mutes them.
            _request(ApiService.api.circleRemoveMember(circle.id, mapOf("user_id" to user.id, "mute" to muted ))) {
                if (muted) {
                    ToastUtil.showInfo("已移除并禁言 ${user.remark()}")
                } else {
                    ToastUtil.showInfo("已移除成员 ${user.remark()}")
                }

                // Every row with this user id is dropped, not just the first.
                dataList.removeAll { it.user?.id == user.id }
                notifyDataSetChanged()
            }
        }

        /**
         * A row whose role is null sorts as 0. sortBy is stable, so rows with the same role keep
         * their order. Roles 2, 1, 3 become 3, 2, 1.
         */
        fun onRoleChanged(user: User, role: Int) {
            dataList.firstOrNull { it.user?.id == user.id }?.role = role
            if (dataList.size > 1) {
                // Higher role values first
                dataList.sortBy { (it.role ?: 0) * -1 }
            }
            notifyDataSetChanged()
        }

        /**
         * Shows the loading dialog, runs the request through RxSchedulers.ioMapMain, and passes
         * the unwrapped result to complete. doFinally hides the dialog on success, error or
         * disposal, and errors are shown as a toast of the throwable. Adding the subscription to
         * compositeDisposable ties it to that container.
         */
        private fun <T> _request(observable: Observable<ResBody<T>>, complete: (T) -> Unit) {
            this@CircleMembersActivity.showLoadingDialog()
            compositeDisposable.add(observable.compose(RxSchedulers.ioMapMain())
                .doFinally { this@CircleMembersActivity.dismissLoadingDialog() }
                .subscribe({
                    complete(it)
                }, {
                    ToastUtil.showError(it.toString())
                }))
        }
    }
}
