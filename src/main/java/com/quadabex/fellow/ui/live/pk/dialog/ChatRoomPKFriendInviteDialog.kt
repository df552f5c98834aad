/*
 * Shows a bottom sheet for inviting users to a PK match, with two lists. The first is loaded once
 * from the server using the friend's invite type. The second holds search results and is shown
 * only while the search bar has text. Text changes are debounced and passed to searchUser, which
 * disposes the previous search request before starting a new one. Both lists use InviteAdapter,
 * whose rows either send an invite request or open the user's profile. initViews must run first,
 * because refresh and searchUser look up their lists inside contentView.
 */
package com.quadabex.fellow.ui.live.pk.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.PKActionResult
import com.quadabex.fellow.model.PKInviteData
import com.quadabex.fellow.model.SearchHighlight
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.ChatRoomBaseViewDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.min

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

/**
 * friend supplies the title, the search hint and the invite type used to fill and load this
 * dialog.
 */
class ChatRoomPKFriendInviteDialog(private val friend: PKActionResult.Friend) : ChatRoomBaseViewDialog() {

    lateinit var contentView: View
    /**
     * Debounced subscription to the search bar's text; onDismiss disposes it.
     */
    var txtChange: Disposable? = null
    /**
     * Holds the latest search request, so a newer query can dispose a stale one before its results
     * replace the list.
     */
    private var searchDispose: Disposable? = null
    override fun initViews(context: Context) {
        super.initViews(context)
        // Dragging cannot dismiss the sheet; the back button closes it through dismissAnimated.
        enableDragDismiss = false
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_room_pk_friend_invite, null)
        contentView.findViewById<ImageView>(R.id.btnBack).onClick {
            dismissAnimated()
        }
        contentView.findViewById<TextView>(R.id.txtInviteTitle).text = friend.title
        contentView.findViewById<EditText>(R.id.searchBar).hint = friend.hint
        contentView.findViewById<ImageView>(R.id.btnMuteSetting).onClick {
            ChatRoomPKSettingsDialog().show(context)
        }
        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = InviteAdapter(context)
        // A separate adapter instance, so search results never overwrite the loaded invite list.
        contentView.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter = InviteAdapter(context)
        // Returns true for every editor action, so each one is consumed. The search action only
        // hides the keyboard, because searching is driven by text changes.
        contentView.findViewById<EditText>(R.id.searchBar).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                KeyboardUtil.hideKeyboard(v)
            }
            true
        }

        // Typing "abc" quickly yields one search for "abc", 500 ms after the last keystroke;
        // onMain is applied before the subscriber, which touches views.
        txtChange = RxTextView.textChanges(contentView.findViewById(R.id.searchBar) as EditText)
                .debounce(500, TimeUnit.MILLISECONDS)
                .onMain()
                .subscribe({
                    // Null text becomes an empty string, which hides the search list.
                    searchUser("${it ?: ""}")
                }, {
                    it.printStackTrace()
                })

        // 进行本地尺寸计算
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, min((contentHeight * 0.85).toInt(), contentHeight - 80.dp)).also {
            // The height is min(85% of contentHeight, contentHeight minus 80.dp). For example,
            // with contentHeight 1000 and 80.dp equal to 240, min(850, 760) gives 760.
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        refresh()
    }

    override fun onDismiss() {
        super.onDismiss()
        KeyboardUtil.hideKeyboard(container)
        txtChange?.dispose()
    }

    /**
     * Loads the default invite list into the main RecyclerView; the adapter lookup needs initViews
     * to have set it.
     */
    private fun refresh() {
        val adapter = contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter as InviteAdapter
        // The loading state stays while the request runs; doFinally resets it to NONE after either
        // success or error.
        adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        // A null invite_type is sent as an empty string.
        ApiService.api.roomPKInvite(friend.invite_type ?: "")
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.NONE)
                }
                .subscribe({
                    // The whole list is replaced, not appended.
                    adapter.replace(it.list)
                }, {
                    ToastUtil.showError("$it")
                })
    }

    private fun searchUser(key: String) {
        val recyclerView = contentView.findViewById(R.id.recyclerViewSearch) as RecyclerView
        // Invisible rather than gone, so the search list keeps its layout while the main list
        // shows through.
        recyclerView.invisibleIf(key.isEmpty())

        // Disposed before the emptiness check, so clearing the box also drops a search still in
        // flight.
        searchDispose?.dispose()
        if (key.isNotEmpty()) {
            val adapter = recyclerView.adapter as? InviteAdapter ?: return
            // Old results are cleared first, so only the loading state shows until the new list
            // arrives.
            adapter.clear()
            adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
            searchDispose = ApiService.api.roomPKInviteUserSearch(key)
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally {
                        adapter.setLoadMoreState("")
                    }
                    .subscribe({
                        adapter.replace(it.list)
                    }, {
                        ToastUtil.showError("$it")
                    })
        }
    }

    inner class InviteAdapter(context: Context) : LoadMoreAdapter<PKInviteData>(context) {
        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val invite = getItem(position)
            // The previous row's title is used to show a header only at the start of each run of
            // equal titles. For example, titles A, A, B put headers on rows 0 and 2.
            val lastInvite = if (position >= 1) getItem(position - 1) else null
            itemView.findViewById<TextView>(R.id.txtPKHeader).text = invite.title
            itemView.findViewById<TextView>(R.id.txtPKHeader).goneIf(invite.title.isNullOrEmpty() || invite.title == lastInvite?.title)

            val user = invite.user
            GlideUtil.loadAvatar(itemView.context, itemView.findViewById<RoundedImageView>(R.id.imgAvatar), user.avatar, user.gender)
            // A local remark takes priority over the highlighted nickname.
            if (!user.localRemark.isNullOrEmpty()) {
                itemView.findViewById<HtmlTextView>(R.id.txtName).text = user.localRemark
            } else {
                itemView.findViewById<HtmlTextView>(R.id.txtName).apply {
                    setupTextHighlight(this, user.highlights?.nickname, user.remark())
                }
            }
            itemView.findViewById<UserTagsView>(R.id.userTags).apply {
                showGender = true
                showWealth = false
                this.user = user
            }
            itemView.findViewById<TextView>(R.id.txtUserID).text = "ID:${user.uid}"
            itemView.findViewById<TextView>(R.id.btnPKStatus).text = invite.button
            // enabled only picks the styling: blue with the selector text color, or gray with
            // #c7c7c7 text.
            if (invite.enabled) {
                itemView.findViewById<TextView>(R.id.btnPKStatus).apply {
                    backgroundResource = R.drawable.bg_blue_15r
                    textColorResource = R.color.selector_white_text
                }
            } else {
                itemView.findViewById<TextView>(R.id.btnPKStatus).apply {
                    backgroundResource = R.drawable.bg_gray_15r
                    textColor = Color.parseColor("#c7c7c7")
                }
            }
            itemView.findViewById<TextView>(R.id.btnPKStatus).onClick {
                startInvite(invite)
            }
            itemView.onClick {
                showUser(user)
            }
        }

        override fun convertView(viewType: Int) = R.layout.item_room_pk_invite

        /**
         * Sends the invite action together with the user's id. Both subscribe callbacks are empty,
         * so any feedback comes from the operators chained before subscribe.
         */
        internal fun startInvite(invite: PKInviteData) {
            // A null action is sent as an empty string.
            ApiService.api.roomPKInviteUser(mapOf("action" to (invite.action ?: ""), "user_id" to invite.user.id))
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(context)
                    .toastError()
                    .subscribe({
                    }, {
                    })
        }

        internal fun showUser(u: User) {
            // If currentFragment is null, no profile is shown.
            this@ChatRoomPKFriendInviteDialog.currentFragment?.showUserDialog(u)
        }

        /**
         * Shows the highlight HTML when present, otherwise the plain text.
         */
        private fun setupTextHighlight(textView: HtmlTextView, highlight: SearchHighlight?, text: String) {
            highlight?.html?.let {
                // <em> marks become blue font tags, so "<em>Al</em>ice" becomes "<font
                // color='#2395FE'>Al</font>ice".
                textView.setHtml(it.replace("<em>", "<font color='#2395FE'>").replace("</em>", "</font>"))
            } ?: run {
                textView.text = text
            }
        }
    }
}
