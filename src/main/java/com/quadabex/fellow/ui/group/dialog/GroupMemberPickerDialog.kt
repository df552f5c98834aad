/*
 * A bottom-sheet dialog that loads a group's members, lets the user filter them by typed text, and
 * hands the tapped member to a callback before closing. initViews inflates the layout, wires
 * refresh, cancel and search, adds the view to the container, then calls getMembers. getMembers
 * fills rawData and the creator and admin lists. searchUser filters rawData off the main thread,
 * and MemberAdapter reads the creator and admin lists to label roles. searchDisposable is shared
 * so that each new search, or clearing the text, cancels the pending filter.
 */
package com.quadabex.fellow.ui.group.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.item_mention_member.view.*

import org.jetbrains.anko.matchParent

/**
 *  群成员（@某人）
 */
class GroupMemberPickerDialog(val groupId: String) : BasePresentViewDialog() {
    /**
     * Assigned in initViews; searchUser and getMembers look views up through it, so neither may
     * run before initViews.
     */
    lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)
        backgroundMaskAlpha = 0.2f
        enableDragDismiss = false

        contentView = LayoutInflater.from(context)
                .inflate(R.layout.activity_group_members_mention, null)
        // First access to the lazy adapter creates it here with the dialog's context.
        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        contentView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            getMembers()
        }
        contentView.findViewById<TextView>(R.id.btnCancel).onClick {
            dismissAnimated()
        }
        contentView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    // Disposing first keeps a late filter result from overwriting the full list
                    // restored on the next line.
                    searchDisposable?.dispose()
                    adapter.replace(rawData)
                } else {
                    searchUser()
                }
            }
        })

        with(container) {
            // Height is 90% of contentHeight, e.g. 1000 px gives 900 px, pinned to the bottom
            // edge.
            addView(contentView, RelativeLayout.LayoutParams(matchParent, (contentHeight * 0.9).toInt()).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            })
        }

        getMembers()
    }

    private fun searchUser() {
        val text = contentView.findViewById<EditText>(R.id.etSearch).text.trim().toString()
        // Whitespace-only input trims to empty and returns here, leaving the currently shown list
        // unchanged.
        if (text.isEmpty()) {
            return
        }
        // Only the latest query may deliver a result, so the previous filter is cancelled before
        // starting another.
        searchDisposable?.dispose()
        searchDisposable = Observable.create<ArrayList<User>> { emitter ->
            val data = ArrayList<User>()
            rawData.forEach {
                // Case-insensitive substring match on nickname or localRemark, e.g. "an" matches
                // "Anna".
                if (it.nickname.contains(text, true) || it.localRemark.contains(text, true)) {
                    data.add(it)
                }
            }
            emitter.onNext(data)
            emitter.onComplete()
        }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.replace(it)
                }, {
                    it.printStackTrace()
                })
    }

    private fun getMembers() {
        contentView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        ApiService.api.groupMembers(groupId)
                .compose(RxSchedulers.ioMapMain())
                .doFinally { contentView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false }
                .subscribe({
                    // Called on the response before its lists are read.
                    it.removeMine()
                    creators = it.creators
                    admins = it.admins
                    members = it.members
                    // Creators come first, then admins, then members; search results keep this
                    // order.
                    rawData = it.creators + it.admins + it.members
                    // The full list replaces whatever is shown, even if search text is present
                    // when a refresh finishes.
                    adapter.replace(rawData)
                }, {
                    ToastUtil.showError(it.message)
                })
    }

    /**
     * Declared inner so its binding can read creators, admins, onPickUser and dismissAnimated.
     */
    inner class MemberAdapter(context: Context) : BaseAdapter<User>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_mention_member
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            val user = getItem(position)
            holder.itemView.apply {
                GlideUtil.loadAvatar(context, ivAvatar, user.avatar, user.gender, "mthumb")

                tvName.text = user.remark()
                user.decorateBadges(tvName, imgVip)
                tagsView.user = user
                setOnClickListener {
                    // A null callback is skipped and the dialog still closes.
                    onPickUser?.invoke(user)
                    dismissAnimated()
                }
                // Matching uses User equality; creators are checked before admins, so a user in
                // both lists is labelled as creator.
                if (creators.contains(user)) {
                    tvRole.visible()
                    tvRole.text = "群主"
                    tvRole.setBackgroundResource(R.drawable.bg_group_role_creator)
                } else if (admins.contains(user)) {
                    tvRole.visible()
                    tvRole.text = "管理员"
                    tvRole.setBackgroundResource(R.drawable.bg_group_role_admin)
                } else {
                    tvRole.gone()
                }
            }
        }
    }

    /**
     * Must be set before a row is tapped to receive the picked user.
     */
    var onPickUser: ((User) -> Unit)? = null

    val adapter: MemberAdapter by lazy {
        MemberAdapter(context)
    }

    /**
     * The unfiltered list that searchUser filters and that empty search text restores.
     */
    private var rawData: List<User> = ArrayList()
    private var creators: List<User> = ArrayList()
    private var admins: List<User> = ArrayList()
    private var members: List<User> = ArrayList()
    private var searchDisposable: Disposable? = null
}
