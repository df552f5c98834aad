/*
 * Shows a user's groups in a pull-to-refresh list, either for browsing or, in pick mode, to return
 * one group's id to the caller. onCreate reads the user, private flag and source from the intent,
 * then loads groups from the API. Each response sets the adapter's creator and admin counts before
 * replacing its items, so bound rows can place section headers. A GroupHelper listener deletes or
 * updates rows after group operations, and the title is redrawn with the server's group count.
 */
package com.quadabex.fellow.ui.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_simple_list.*
import kotlinx.android.synthetic.main.item_group_of_user.view.*

class UserGroupsActivity : BaseActivity<NoViewModel>() {
    private lateinit var user: User
    private lateinit var adapter: UserGroupsAdapter
    private lateinit var prefix: String
    // Passed unchanged to the userGroups call; start defaults it to 0 and the picker intent sets
    // 1.
    private var privateFlag = 0
    var source: String? = null
    private lateinit var groupHelper: GroupHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        // The non-null assertion throws if the activity is launched without a user extra; start
        // and getPostPickerIntent both put one.
        user = intent.getParcelableExtra<User>(EXTRA_USER)!!
        privateFlag = intent.getIntExtra(EXTRA_PRIVATE, 0)
        source = intent.getStringExtra(EXTRA_SOURCE)
        // Until the API answers, the title uses the count carried by the user object, or 0 when
        // its groups are null.
        setActTitle(user.groups?.count ?: 0)
        // Prepended to every section header text in the adapter.
        prefix = if (user.isMine()) "我" else "TA"
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener { getGroups() }
        getGroups()
        val op = object : SimpleGroupOpListener() {
            override fun quit(id: String) {
                // On the user's own list the row is deleted; on another user's list adapter.quit
                // is called instead.
                if (user.isMine()) {
                    adapter.delete(id)
                } else {
                    adapter.quit(id)
                }
            }

            override fun invoke(id: String) {
                adapter.delete(id)
            }

            override fun dissolve(id: String) {
                adapter.delete(id)
            }

            override fun update(updateGroup: DataGroup) {
                adapter.update(updateGroup)
            }
        }
        groupHelper = GroupHelper(this, op)
        adapter = UserGroupsAdapter(groupHelper, this)
        recyclerView.adapter = adapter
    }

    private fun setActTitle(count: Int) {
        // The home_page source only changes the title for the user's own list.
        if (user.isMine() && source == "home_page") {
            tvTitle.text = "我主页的" + count + "个群组"
        } else if (user.isMine()) {
            tvTitle.text = "我的" + count + "个群组"
        } else {
            tvTitle.text = "TA的" + count + "个群组"
        }
    }

    private fun getGroups() {
        // The subscription joins compositeDisposable, and doFinally stops the refresh spinner
        // after either success or error.
        ApiService.api.userGroups(user.id, privateFlag).compose(RxSchedulers.ioMapMain())
                .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
                .doFinally { refreshLayout.isRefreshing = false }
                .subscribe({
                    adapter.creatorCount = it.creators.size
                    adapter.adminCount = it.admins.size
                    // The order of this concatenation must match the counts set above. For
                    // example, 2 creators, 1 admin and 3 members put headers at positions 0, 2 and
                    // 3.
                    adapter.replace(it.creators + it.admins + it.members)
                    setActTitle(it.groupCount)
                }) { ToastUtil.showError(it.message) }
    }

    inner class UserGroupsAdapter(groupHelper: GroupHelper? = null, context: Context) :
            BaseGroupAdapter(groupHelper, context) {
        /**
         * Both counts start at -1, so their sum is negative before the first load and every header
         * stays hidden.
         */
        var creatorCount = -1
        var adminCount = -1
        override fun convertView(viewType: Int): Any = R.layout.item_group_of_user
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            super.onBindItemViewHolder(holder, position)
            val item = getItem(position) as DataGroup
            holder.itemView.apply {
                // After any load the sum is at least 0. With no creators and no admins, position 0
                // fails the first two branches and gets the member header.
                if (creatorCount + adminCount < 0) {
                    txtSectionTitle.gone()
                } else {
                    // Items are ordered creators, then admins, then members; the first of each gets a header
                    when {
                        position == 0 && creatorCount > 0 -> txtSectionTitle.text = prefix + "是群主"
                        // When creatorCount is 0 and adminCount is above 0, this branch matches
                        // position 0.
                        position == creatorCount && adminCount > 0 -> txtSectionTitle.text = prefix + "是管理员"
                        position == creatorCount + adminCount -> txtSectionTitle.text = prefix + "是群成员"
                        else -> txtSectionTitle.text = ""
                    }
                    // Rows inside a section get empty text and so hide the header. Setting it on
                    // every bind keeps recycled views from showing a stale one.
                    txtSectionTitle.goneIf(txtSectionTitle.text.isEmpty())
                }
                // Hidden on the user's own list and for groups whose action is chat.
                btnStatus.goneIf(user.isMine() || item.action == "chat")
                // Only in pick mode does a click return the group id as group_id with RESULT_OK
                // and close the screen.
                if (source == SOURCE_PICK) {
                    setOnClickListener {
                        setResult(Activity.RESULT_OK, Intent().putExtra("group_id", item.id))
                        finish()
                    }
                }
            }
        }

    }

    companion object {
        const val SOURCE_PICK = "pick"
        private const val EXTRA_USER = "extra_user"
        private const val EXTRA_PRIVATE = "private"
        private const val EXTRA_SOURCE = "source"

        fun start(context: Context, user: User, privateFlag: Int = 0, source: String? = null) {
            val intent = Intent(context, UserGroupsActivity::class.java)
            intent.putExtra(EXTRA_USER, user)
            intent.putExtra(EXTRA_PRIVATE, privateFlag)
            intent.putExtra(EXTRA_SOURCE, source)
            context.startActivity(intent)
        }

        /**
         * Builds a picker for the cached current user with the private flag set to 1. The caller
         * must launch it for a result to read group_id.
         */
        fun getPostPickerIntent(context: Context): Intent {
            val intent = Intent(context, UserGroupsActivity::class.java)
            intent.putExtra(EXTRA_USER, CacheManager.getUser())
            intent.putExtra(EXTRA_PRIVATE, 1)
            intent.putExtra(EXTRA_SOURCE, SOURCE_PICK)
            return intent
        }
    }
}
