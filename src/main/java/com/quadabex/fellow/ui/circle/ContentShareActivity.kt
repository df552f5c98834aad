/*
 * Lets the user pick people from paged contact lists or a search box and then share one content
 * object (circle, post, user, room, service, group or gift), invite them into a group, or, in
 * picker mode, return a single user to the caller. The companion `start` functions and
 * `getPickerIntent` put the mode and content into intent extras, which `onCreate` reads before
 * building the pager. Every change to `selectedUsers` goes through `reloadSelect`, which refreshes
 * the button label, all lists and the selection bar. `doneSelect` then either posts the group
 * invite or requests a share preview and opens `ContentSharePreviewDialog`.
 */
package com.quadabex.fellow.ui.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.SearchHighlight
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.share.ContentSharePreviewDialog
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_content_share.*
import kotlinx.android.synthetic.main.item_circle_invite_user.view.*

class ContentShareActivity : BaseActivity<NoViewModel>() {
    // Filled from intent extras in `onCreate`; the share functions in the companion set only the
    // extra that matches the instance's type.
    var circle: Circle? = null
    var post: Post? = null
    var user: User? = null
    var room: Room? = null
    var service: Service? = null
    var group: DataGroup? = null
    var gift: Gift? = null
    var groupInvite: DataGroup? = null
    // In picker mode, tapping a user returns that user through `finishPicker` instead of toggling
    // a selection.
    var isPicker: Boolean = false
    private var searchDispose: Disposable? = null

    // Holds users in tap order; membership is decided by `id`, and `addSelectUser` refuses
    // duplicates.
    var selectedUsers = mutableListOf<User>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_share)
        circle = intent.getParcelableExtra("circle")
        post = intent.getParcelableExtra("post")
        user = intent.getParcelableExtra("user")
        room = intent.getParcelableExtra("room")
        service = intent.getParcelableExtra("service")
        group = intent.getParcelableExtra("group")
        gift = intent.getParcelableExtra("gift")
        groupInvite = intent.getParcelableExtra("group_invite")
        isPicker = intent.getBooleanExtra("isPicker", false)

        // In picker mode the selection bar is made fully transparent, because nothing is ever
        // collected for sharing.
        if (isPicker) {
            tvTitle.text = "联系人"
            selectedView.alpha = 0f
        } else if (groupInvite != null) {
            tvTitle.text = "邀请好友"
        }

        // The pager is built only after the extras are read, because `canShareToGroup` decides
        // whether a third page exists. A limit of 2 keeps up to all three pages attached, so
        // `CirclePagerAdapter.reload` can reach their views.
        viewPager.adapter = CirclePagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.offscreenPageLimit = 2
        recyclerViewSelected.adapter = SelectAdapter(this)
        tabLayout.setViewPager(viewPager)
        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every keystroke; `searchUser` cancels the previous request, so only the
            // latest text can fill the results.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchUser(s?.toString() ?: "")
            }
        })
        btnDone.onClick {
            doneSelect()
        }
        // Starts hidden because no user is selected yet; `reloadSelectView` shows it later.
        selectedView.gone()
    }

    override fun bindViewModel() {
        super.bindViewModel()
        recyclerSearchUser.adapter = SearchUserAdapter(this)
        // Visibility depends on the current page, so the bar is re-evaluated whenever the user
        // changes tabs.
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                reloadSelectView()
            }

        })
    }

    override fun onDestroy() {
        // The search subscription is kept outside `compositeDisposable`, so it must be disposed
        // here.
        searchDispose?.dispose()
        super.onDestroy()
    }

    private fun addSelectUser(user: User) {
        if (isSelected(user)) {
            return
        }
        selectedUsers.add(user)
        reloadSelect()
    }

    fun removeSelectUser(user: User) {
        // Removes by `id`, so a different `User` instance with the same id is also removed.
        selectedUsers.removeAll { it.id == user.id }
        reloadSelect()
    }

    fun toggleSelectUser(user: User) {
        if (isSelected(user)) {
            removeSelectUser(user)
        } else {
            addSelectUser(user)
        }
    }

    fun isSelected(user: User): Boolean {
        return selectedUsers.any { it.id == user.id }
    }

    private fun searchUser(text: String) {

        // Uses invisible rather than gone, so the results list keeps its layout space while the
        // query is empty.
        recyclerSearchUser.invisibleIf(text.isEmpty())
        // Disposing first lets the old request's `doFinally` run before the new LOADING state is
        // set. Otherwise a late reset from the old request could override the new loading state.
        searchDispose?.dispose()
        if (text.isNotEmpty()) {
            // The adapter is assigned in `bindViewModel`; until then this cast fails and the
            // search is skipped.
            val adapter = recyclerSearchUser.adapter as? SearchUserAdapter ?: return
            adapter.clear()
            adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
            searchDispose = ApiService.api.searchUserForInvite("", text)
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally {
                        adapter.setLoadMoreState("")
                    }
                    .subscribe({
                        // Results replace the list rather than append, matching the `clear` above.
                        adapter.replace(it.list)
                    }, {
                        ToastUtil.showError(it.toString())
                    })
        }
    }

    // Sends every selected id in one request; on success the screen closes, and on failure it
    // stays open with the selection intact.
    private fun inviteGroup(group: DataGroup, selectedUsers: MutableList<User>) {
        compositeDisposable.add(ApiService.api.groupInvite(group.id,
                mapOf("user_ids" to selectedUsers.map { it.id }))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .subscribe({
                    ToastUtil.showInfo("邀请成功")
                    finish()
                }, {
                    ToastUtil.showError(it.toString())
                }))
    }

    fun shareToGroup(targetGroup: DataGroup) {
        doneSelect(targetGroup)
    }

    // With no `targetGroup`, at least one selected user is required. A group invite ignores
    // `targetGroup` and uses only `selectedUsers`.
    private fun doneSelect(targetGroup: DataGroup? = null) {
        if (selectedUsers.isEmpty() && targetGroup == null) {
            ToastUtil.showInfo("请选择需要分享的人")
            return
        }
        if (groupInvite != null) {
            inviteGroup(groupInvite!!, selectedUsers)
            return
        }
        // Dismissed in `doFinally`, so it also closes when the preview request fails.
        showLoadingDialog()

        // Example: sharing a post to users 5 and 9 sends `post_id` and `user_ids` [5, 9]. Sharing
        // it to a group sends `post_id` and `share_group_id` without `user_ids`.
        val params: MutableMap<String, Any> = mutableMapOf()
        circle?.let { params.put("circle_id", it.id) }
        post?.let { params.put("post_id", it.id) }
        user?.let { params.put("user_id", it.id) }
        room?.let { params.put("room_id", it.id) }
        service?.let { params.put("service_id", it.id) }
        group?.let { params.put("group_id", it.id) }
        gift?.let { params.put("gift_id", it.id) }

        if (targetGroup != null) {
            params.put("share_group_id", targetGroup.id)
        } else {
            params.put("user_ids", selectedUsers.map { it.id })
        }
        compositeDisposable.add(ApiService.api.preShare(params)
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe({
                    // The dialog gets the same params, so the confirmed share matches what was
                    // previewed.
                    val preview = ContentSharePreviewDialog(selectedUsers, targetGroup, it, params)
                    preview.onShareComplete = {
                        finish()
                    }
                    preview.show(this)
                }, {
                    ToastUtil.showError(it.toString())
                }))
    }

    private fun reloadSelect() {
        // Example: with three users selected, the label gains a "(3)" suffix.
        btnDone.text = if (selectedUsers.isEmpty()) "完成" else "完成(${selectedUsers.size})"
        (viewPager.adapter as? CirclePagerAdapter)?.reload()
        (recyclerViewSelected.adapter as? SelectAdapter)?.replace(selectedUsers)
        (recyclerViewSelected.adapter as? SelectAdapter)?.notifyDataSetChanged()
        (recyclerSearchUser.adapter as? SearchUserAdapter)?.notifyDataSetChanged()
        reloadSelectView()
    }

    // The selection bar is hidden on the group tab (page 2)
    private fun reloadSelectView() {
        selectedView.goneIf(selectedUsers.isEmpty() || viewPager.currentItem == 2)
    }

    fun finishPicker(user: User) {
        // The caller reads the chosen user's id from the `user_id` extra of the result intent.
        setResult(Activity.RESULT_OK, Intent().putExtra("user_id", user.id))
        finish()
    }

    // Two `ContentShareFragment` pages, plus a `GroupShareFragment` when `canShareToGroup` holds.
    // Both lists are built when the adapter is constructed, so later changes to the content fields
    // do not add or remove tabs.
    inner class CirclePagerAdapter(fm: FragmentManager, behavior: Int)
        : FragmentPagerAdapter(fm, behavior) {

        val fragments = mutableListOf<Fragment>(
                ContentShareFragment.newInstance(true, isPicker),
                ContentShareFragment.newInstance(false, isPicker)
        ).apply {
            if (canShareToGroup) {
                add(GroupShareFragment())
            }
        }

        /**
         * Kept parallel to `fragments`; `getPageTitle` indexes both with the same position, so
         * their lengths must match.
         */
        val titles = mutableListOf("最近联系", "关注").apply {
            if (canShareToGroup) {
                add("群组")
            }
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        /**
         * Walks the fragment manager rather than `fragments`, so only fragments that currently
         * have a view are refreshed. Both list ids are tried because a page may show a normal list
         * or a search list.
         */
        fun reload() {
            supportFragmentManager.fragments.forEach {
                it.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                it.view?.findViewById<RecyclerView>(R.id.recyclerViewSearch)?.adapter?.notifyDataSetChanged()
            }
        }

        fun onSearchTextChange(text: String) {
            fragments.forEach {
                (it as? ContentShareFragment)?.onSearchTextChange(text)
                (it as? GroupShareFragment)?.onSearchTextChange(text)
            }
        }
    }

    inner class SelectAdapter(mContext: Context)
        : BaseAdapter<User>(mContext) {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                // Each chip is forced to a fixed 52 by 60 dp size.
                layoutParams = ViewGroup.LayoutParams(52.dp, 60.dp)
                val item = getItem(position) as User
                GlideUtil.loadAvatar(context, imgAvatar, item.avatar, item.gender)
                // Tapping a selected avatar deselects that user.
                onClick {
                    this@ContentShareActivity.removeSelectUser(item)
                }
            }
        }

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_share_select_user
        }
    }

    inner class SearchUserAdapter(mContext: Context)
        : LoadMoreAdapter<User>(mContext) {

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                val item = getItem(position) as User
                GlideUtil.loadAvatar(context, imgAvatar, item.avatar, item.gender)
                // A local remark takes precedence over the highlighted nickname and over
                // `remark()`.
                if (item.localRemark.isNotEmpty()) {
                    txtName.text = item.localRemark
                } else {
                    setupTextHighlight(txtName, item.highlights?.nickname, item.remark())
                }
                item.decorateBadges(null, imgVip2)
                userTags.user = item
                imgCheck.isSelected = this@ContentShareActivity.isSelected(item)
                // In picker mode the check mark is hidden and a row tap returns the user instead
                // of toggling.
                imgCheck.goneIf(isPicker)
                // Avatar and name taps open the profile; a tap elsewhere on the row selects.
                imgAvatar.onClick { showUser(item) }
                txtName.onClick { showUser(item) }
                onClick {
                    if (isPicker) {
                        finishPicker(item)
                    } else {
                        this@ContentShareActivity.toggleSelectUser(item)
                    }
                }
            }
        }

        fun showUser(u: User) {
            UserDetailActivity.start(context, u)
        }

        // Shows the highlighted match when present, otherwise the plain text
        private fun setupTextHighlight(textView: HtmlTextView, highlight: SearchHighlight?, text: String) {
            val html = highlight?.html
            if (html != null) {
                // The server marks matches with `em` tags, which are rewritten into font tags with
                // a fixed color. For example, `<em>An</em>na` shows "An" colored and "na" plain.
                textView.setHtml(html.replace("<em>", "<font color='#2395FE'>").replace("</em>", "</font>"))
            } else {
                textView.text = text
            }
        }

        override fun convertView(viewType: Int): Any {
            return R.layout.item_circle_invite_user
        }
    }

    companion object {
        /**
         * `instance` should be one of the listed model types; any other type opens the screen with
         * no content, so `canShareToGroup` is false.
         */
        fun start(context: Context, instance: Any) {
            val intent = Intent(context, ContentShareActivity::class.java)
            if (instance is Post) {
                intent.putExtra("post", instance)
            }
            if (instance is Circle) {
                intent.putExtra("circle", instance)
            }
            if (instance is User) {
                intent.putExtra("user", instance)
            }
            if (instance is Room) {
                intent.putExtra("room", instance)
            }
            if (instance is Service) {
                intent.putExtra("service", instance)
            }
            if (instance is DataGroup) {
                intent.putExtra("group", instance)
            }
            if (instance is Gift) {
                intent.putExtra("gift", instance)
            }
            context.startActivity(intent)
        }

        fun start(context: Context, groupInvite: DataGroup) {
            val intent = Intent(context, ContentShareActivity::class.java)
            // Only the invite extra is set, so no content is present and the group tab is absent.
            intent.putExtra("group_invite", groupInvite)
            context.startActivity(intent)
        }

        fun getPickerIntent(context: Context): Intent {
            // The caller must start this for a result and read `user_id` from the returned intent.
            return Intent(context, ContentShareActivity::class.java).putExtra("isPicker", true)
        }
    }

    // True only when not in picker mode and at least one content object was passed. For example,
    // `start(context, post)` gives three tabs, while a group invite or picker gives two.
    val canShareToGroup: Boolean
        get() = !isPicker && (circle ?: post ?: user ?: room ?: service
        ?: gift ?: group) != null
}
