/*
 * Shows a group's members as one list split into creator, admin and member sections, with keyword
 * search and, in "manage" mode, a per-member action sheet. The layout is set and views wired
 * first, then members are fetched from ApiService into `data`. `reformList` flattens `data` into
 * the adapter, and the adapter's section counts come from the same call. Search filters `data` off
 * the main thread into a new DataGroupMembers plus id-keyed highlights. MemberHelper and
 * GroupHelper callbacks edit `data` in place or refetch, then rebuild the list. In any mode other
 * than "manage", tapping a member returns that user as the result and finishes.
 */
package com.quadabex.fellow.ui.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataGroupMembers
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.ActionSheetDialog
import com.quadabex.fellow.widget.SheetItem
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_group_members_management.*
import kotlinx.android.synthetic.main.item_group_user.view.*
import java.util.regex.Matcher
import java.util.regex.Pattern

class GroupMembersManagementActivity : BaseActivity<NoViewModel>() {
    companion object {
        const val EXTRA_GROUP = "extra_group"
        const val EXTRA_MODE = "extra_mode"

        /**
         * Any mode string other than the default "manage" turns the screen into a picker that
         * returns the tapped user.
         */
        fun start(context: Context, group: DataGroup, mode: String = "manage") {
            val intent = Intent(context, GroupMembersManagementActivity::class.java)
            intent.putExtra(EXTRA_GROUP, group)
            intent.putExtra(EXTRA_MODE, mode)
            context.startActivity(intent)
        }
    }

    private lateinit var group: DataGroup
    private lateinit var mode: String
    /**
     * Holds the last full fetched roster; search results never replace it, so clearing the search
     * can restore the full list.
     */
    private lateinit var data: DataGroupMembers
    private lateinit var adapter: GroupUserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members_management)
        // The extras must be present; the non-null assertions throw if the screen is opened
        // without going through `start`.
        group = intent.getParcelableExtra(EXTRA_GROUP)!!
        mode = intent.getStringExtra(EXTRA_MODE)!!

        initViews()

        // Helpers are created after initViews, so the adapter already exists when their callbacks
        // touch it.
        memberHelper = MemberHelper(this, group.id, object : SimpleMemberOpListener() {
            override fun kick(userId: String) {
                // The kicked user is looked up among members first, then admins; creators are
                // never searched, so kicking one changes nothing locally.
                var user = data.members.firstOrNull { userId == it.id }
                if (user == null) {
                    user = data.admins.firstOrNull { userId == it.id }
                }
                user?.let {
                    // The list is rebuilt only when a removal actually happened.
                    if (data.members.remove(it)
                            || data.admins.remove(it)) {
                        reformList(data)
                    }
                }
            }

            override fun setAdmin(userId: String, isAdmin: Boolean) {
                if (isAdmin) {
                    // Promotion moves the user from the members list to the end of admins; `first`
                    // throws if the id is not among members.
                    val user = data.members.first { userId == it.id }
                    data.members.remove(user)
                    data.admins.add(user)
                } else {
                    val user = data.admins.first { userId == it.id }
                    data.admins.remove(user)
                    // A demoted admin goes to the top of the members section rather than the end.
                    data.members.add(0, user)
                }
                reformList(data)
            }

            override fun mute(userId: String) {}
        })
        groupHelper = GroupHelper(this, object : SimpleGroupOpListener() {
            override fun update(updateGroup: DataGroup) {
                if (group.id == updateGroup.id) {
                    group = updateGroup
                    // A group update re-evaluates manage rights, leaves manage mode and reloads
                    // the roster with the spinner shown.
                    btn2ManageMode.visibleIf(updateGroup.is_creator || updateGroup.is_admin)
                    adapter.isManageMode = false
                    refreshLayout.isRefreshing = true
                    getMembers()
                }
            }
        })
    }

    private fun initViews() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing the field restores the full roster without highlights; the
                // isInitialized check stops a crash before the first fetch finishes.
                if (s != null && s.isEmpty() && ::data.isInitialized) {
                    adapter.keyMatches.clear()
                    reformList(data)
                } else {
                    searchUser()
                }
            }
        })
        adapter = GroupUserAdapter(this)
        recyclerView.adapter = adapter
        // The spinner is shown before the first fetch, which `getMembers` at the end of this
        // method starts.
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener { getMembers() }
        // Both manage buttons are wired only in "manage" mode; the two buttons swap visibility as
        // the adapter toggles manage mode.
        if (mode == "manage") {
            btn2ManageMode.visibleIf(group.is_creator || group.is_admin)
            btn2ManageMode.setOnClickListener {
                adapter.isManageMode = true
                btn2ManageMode.gone()
                btnFinishManage.visible()
            }
            btnFinishManage.setOnClickListener {
                adapter.isManageMode = false
                btnFinishManage.gone()
                btn2ManageMode.visible()
            }
        }
        getMembers()
    }

    fun clickItem(user: User) {
        if (mode == "manage") {
            UserDetailActivity.start(this, user)
        } else {
            // In picker mode the caller reads the chosen user back under the "select_user" key.
            val intent = Intent().putExtra("select_user", user)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The request is added to the activity's composite disposable; on success it stores the roster
     * and drops any stale highlights before rebuilding.
     */
    private fun getMembers() {
        ApiService.api.groupMembers(group.id)
            .compose(RxSchedulers.ioMapMain())
            .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .subscribe({
                data = it
                adapter.keyMatches.clear()
                reformList(it)
                refreshLayout.isRefreshing = false
            }, {
                refreshLayout.isRefreshing = false
                ToastUtil.showError(it.message)
            })
    }

    /**
     * Creators, admins and members are concatenated in that order, so the adapter can find section
     * starts from the two counts alone.
     */
    private fun reformList(data: DataGroupMembers) {
        val list = ArrayList<User>()
        adapter.creatorCount = data.creators.size
        adapter.adminCount = data.admins.size
        list.addAll(data.creators)
        list.addAll(data.admins)
        list.addAll(data.members)
        adapter.replace(list)
    }

    /**
     * Matching runs on the computation scheduler; the result is a filtered DataGroupMembers, so
     * section headers stay correct for the filtered counts.
     */
    private fun searchUser() {
        val key = etSearch.text.trim().toString()
        // Whitespace-only input is ignored and the current list is left as it is.
        if (key.isEmpty()) return
        Observable.create<Pair<DataGroupMembers, HashMap<String, SpannableString>>> {
            val keyMatches = HashMap<String, SpannableString>()
            // Each section is filtered separately, keeping its order, and every highlighted
            // nickname is recorded by user id in one shared map.
            val getMatchList = { source: ArrayList<User> ->
                val matchList = ArrayList<User>()
                source.forEach { user ->
                    getUserSpan(key, user)?.let {
                        keyMatches[user.id] = it
                        matchList.add(user)
                    }
                }
                ArrayList(matchList)
            }
            val creators = getMatchList(data.creators)
            val admins = getMatchList(data.admins)
            val members = getMatchList(data.members)
            // Exactly one pair is emitted, then the stream completes, and doFinally stops the
            // spinner either way.
            it.onNext(Pair(DataGroupMembers(creators, admins, members), keyMatches))
            it.onComplete()
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { refreshLayout.isRefreshing = false }
            .subscribe({
                // The highlight map is replaced before the rebuild so bound rows see the new
                // spans.
                adapter.keyMatches = it.second
                reformList(it.first)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * 将关键字高亮显示
     */
    private fun getUserSpan(key: String, user: User): SpannableString? {
        // Returns null when the nickname has no match, which is how the caller drops users from
        // the results.
        val spannableNickname = SpannableString(user.nickname)
        // The key is quoted so regex characters in it match literally, and case is ignored.
        val p = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE)
        val m: Matcher = p.matcher(spannableNickname)
        var matched = false
        // Every occurrence is coloured; for the key "an" and the nickname "Banana", spans cover
        // 1–3 and 3–5.
        while (m.find()) {
            matched = true
            spannableNickname.setSpan(
                ForegroundColorSpan(0xff2395fe.toInt()),
                m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        if (!matched) return null
        return spannableNickname
    }

    private lateinit var memberHelper: MemberHelper
    private lateinit var groupHelper: GroupHelper

    /**
     * Builds the action sheet for one member: three actions are always offered, mute, kick, and
     * kick then open feedback about that user.
     */
    fun manage(user: User) {
        val items = arrayListOf(
            SheetItem("禁言") {
                memberHelper.mute(user)
            },
            SheetItem("移除") {
                memberHelper.kick(user)
            },
            SheetItem("移除并举报") {
                memberHelper.kick(user) {
                    FeedbackActivity.start(this, user.id, "user")
                }
            }
        )
        // Only a creator also gets the admin toggle and ownership transfer, inserted at the top of
        // the sheet.
        if (group.is_creator) {
            // The toggle label and target state come from whether the user is currently in the
            // admins list.
            val isAdmin = data.admins.any { it.id == user.id }
            items.addAll(0, arrayListOf(
                SheetItem(if (isAdmin) "撤销管理员" else "设为管理员") {
                    memberHelper.setAdmin(user.id, !isAdmin)
                },
                SheetItem("转让群组") {
                    groupHelper.transfer(group.id, user)
                }
            ))
        }
        ActionSheetDialog.show(this, items, "管理")
    }

    /**
     * Uses creatorCount and adminCount to mark where each section starts in the flattened list
     * from `reformList`.
     */
    inner class GroupUserAdapter(context: Context) : LoadMoreAdapter<User>(context) {
        override fun convertView(viewType: Int): Any {
            return R.layout.item_group_user
        }

        /**
         * Changing manage mode rebinds every row so the manage buttons appear or disappear at
         * once.
         */
        var isManageMode: Boolean = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Both counts start at -1 so no section titles show before the first `reformList`.
         */
        var creatorCount = -1
        var adminCount = -1
        var keyMatches = HashMap<String, SpannableString>()

        @SuppressLint("SetTextI18n")
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val v = holder.itemView
            val user = getItem(position) as User

            // The sum is negative only in the initial -1/-1 state; after that every title is
            // hidden first and later checks overwrite earlier ones.
            if (creatorCount + adminCount < 0) {
                v.tvSectionTitle.gone()
            } else {
                v.tvSectionTitle.gone()
                if (position == 0 && creatorCount > 0) {
                    v.tvSectionTitle.visible()
                    v.tvSectionTitle.text = "群主"
                }
                // With one creator and two admins, the admins title falls on position 1 and the
                // members title on position 3.
                if (position == creatorCount && adminCount > 0) {
                    v.tvSectionTitle.visible()
                    v.tvSectionTitle.text = "群管理员"
                }
                // With zero creators and zero admins this fires at position 0, so only the members
                // title shows.
                if (position == creatorCount + adminCount) {
                    v.tvSectionTitle.visible()
                    v.tvSectionTitle.text = "群成员"
                }
            }

            GlideUtil.loadAvatar(v.context, v.ivAvatar, user.avatar, user.gender, "mthumb")
            // Search hits show the highlighted nickname; other rows show `remark()` instead.
            if (keyMatches.containsKey(user.id)) {
                v.tvName.text = keyMatches[user.id]
            } else {
                v.tvName.text = user.remark()
            }
            v.tvBio.text = user.bio
            v.tagsView.user = user
            user.decorateBadges(v.tvName, v.imgVip)

            // A null last-active time is passed on as 0.0.
            v.tvTime.text = TimeUtil.fromNowActive(user.last_active ?: 0.0, false)
            v.setOnClickListener {
                (v.context as? GroupMembersManagementActivity)?.clickItem(user)
            }

            // The manage button never shows on creator rows, which are positions below
            // creatorCount, or on the viewer's own row.
            v.btnManage.visibleIf(isManageMode && position >= creatorCount && !user.isMine())
            v.btnManage.setOnClickListener {
                (v.context as? GroupMembersManagementActivity)?.manage(user)
            }
        }
    }
}
