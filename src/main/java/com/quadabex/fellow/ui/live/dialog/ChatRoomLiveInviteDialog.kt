/*
 * Shows a bottom-anchored dialog that lists a live room's online users, loaded page by page from
 * the server, with an invite button and a kick button on each row. initViews inflates the list and
 * requests the first page through headRefresh, then sets the adapter's load-more callback to
 * refresh, which adds later pages using the cursor kept in requestNext. A successful invite
 * replaces the tapped row and a successful kick removes it. Every request is added to one
 * CompositeDisposable, which onDismiss disposes.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomOnlineUser
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_live_room_invite.view.*
import kotlinx.android.synthetic.main.item_room_invite_list.view.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent

class ChatRoomLiveInviteDialog(val room: Room) : ChatRoomBaseViewDialog() {
    lateinit var adapter: ListAdapter
    lateinit var contentView: View
    private var disposable = CompositeDisposable()
    /**
     * Paging cursor from the server. When it is empty, the next refresh clears the list and loads
     * the first page; otherwise the new rows are appended.
     */
    private var requestNext: String = ""

    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = ListAdapter(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_invite, null).apply {
            recyclerView.adapter = adapter
        }
        // The list fills the container's width, uses preferContentHeight as its height and sits at
        // the bottom of the container.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, preferContentHeight).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        // The first page is requested before the load-more listener is set, so this first load
        // comes from headRefresh and not from the adapter.
        headRefresh()
        adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                refresh()
            }
        }
    }

    private fun headRefresh() {
        requestNext = ""
        refresh()
    }

    private fun refresh() {
        // If no room is current, the null id never equals room.id, so nothing is loaded.
        if (room.id != LiveCenter.currentRoom?.id) return  // 滚动到底部自动触发LoadMore时有可能房间已切换
        // Captured before the request so the success handler knows whether it is replacing the
        // list or appending to it. After headRefresh the cursor is empty, so the old rows are
        // cleared; a load-more call with a cursor keeps them.
        val hasNoNext = requestNext.isEmpty()
        adapter.isLight = true
        adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        val disp = ApiService.api.onlineUsers(room.id, requestNext)
            .compose(RxSchedulers.ioMapMain())
            .doOnError {
                // Resets the footer so it does not stay in the loading state. The error toast
                // comes from the subscriber's error callback.
                adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
            }
            .subscribe({ it ->
                if (hasNoNext) {
                    adapter.clear()
                }
                adapter.addList(ArrayList(it.list))
                // A null next becomes empty. If load-more fires again after that, hasNoNext is
                // true and the list is cleared and reloaded from the first page.
                requestNext = it.next ?: ""
                adapter.setLoadMoreState(requestNext)
            }, {
                ToastUtil.showError(it.toString())
            })
        disposable.add(disp)
    }

    override fun onDismiss() {
        super.onDismiss()
        // Cancels any pending list, invite or kick request. In RxJava, a CompositeDisposable that
        // has been disposed also disposes anything added to it later.
        disposable.dispose()
    }

    private fun inviteUser(user: User, position: Int) {
        val pd = ProgressDialogBuilder.build(context)
        pd.show()
        val disp = ApiService.api.roomInviteUser(room.id, data = mapOf("user_id" to user.id))
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                pd.dismiss()
            }
            .subscribe({
                // The returned item replaces the row, so its button labels and enabled flags come
                // from the server's answer.
                adapter.update(it, position)
            }, {
                ToastUtil.showError(it.toString())
            })
        disposable.add(disp)
    }

    private fun kickUser(user: User, position: Int) {
        val pd = ProgressDialogBuilder.build(context)
        pd.show()
        val disp = ApiService.api.roomKickUser(room.id, data = mapOf("user_id" to user.id))
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                pd.dismiss()
            }
            .subscribe({
                // The position was captured when the row was bound, so the row removed is the one
                // that held that position at bind time.
                adapter.remove(position)
            }, {
                ToastUtil.showError(it.toString())
            })
        disposable.add(disp)
    }

    /**
     * Declared inner so that rows can call inviteUser, kickUser and currentFragment on the dialog.
     */
    inner class ListAdapter(context: Context) :
        LoadMoreAdapter<RoomOnlineUser>(context) {

        override fun convertView(viewType: Int): Any {
            return R.layout.item_room_invite_list
        }

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val item = getItem(position) as RoomOnlineUser
            val vItem = holder.itemView
            // Throws if the server sends a row without a user.
            val user = item.user!!
            vItem.txtName.text = user.remark()
            vItem.vUserTags.user = user
            user.decorateBadges(tvWealthLevel = null, impVip = vItem.imgVip)
            val context = vItem.context
            val imgAvatar = vItem.imgAvatar
            GlideUtil.loadAvatar(context, imgAvatar, user.avatar, user.gender)
            vItem.btnInvite.text = item.invite
            // A button is hidden when the server sends no label for it, and is drawn at half
            // opacity when it is disabled.
            vItem.btnInvite.invisibleIf(item.invite.isNullOrEmpty())
            vItem.btnInvite.isEnabled = item.invite_enable
            vItem.btnInvite.alpha = if(item.invite_enable) 1f else 0.5f
            vItem.btnKick.text = item.kick
            vItem.btnKick.invisibleIf(item.kick.isNullOrEmpty())
            vItem.btnKick.isEnabled = item.kick_enable
            vItem.btnKick.alpha = if(item.kick_enable) 1f else 0.5f
            // With no current session the role falls back to NONE, and the role badge is gone.
            val role = LiveCenter.currentRoomSession?.role(user) ?: RoomRole.NONE
            when (role) {
                RoomRole.ADMIN -> {
                    vItem.txtRole.visible()
                    vItem.txtRole.text = "管"
                    vItem.txtRole.backgroundResource = R.drawable.bg_room_admin_gradient
                }
                RoomRole.CREATOR -> {
                    vItem.txtRole.visible()
                    vItem.txtRole.text = "主播"
                    vItem.txtRole.backgroundResource = R.drawable.bg_blue_gradient_7r
                }
                else -> {
                    vItem.txtRole.gone()
                }
            }
            vItem.onClick {
                currentFragment?.showUserDialog(user)
            }

            vItem.btnInvite.onClick {
                inviteUser(user, position)
            }
            vItem.btnKick.onClick {
                // A kick runs only after the user confirms in this dialog; an invite is sent as
                // soon as the button is tapped.
                val ab = AlertDialog.Builder(vItem.context)
                    .setTitle("踢出")
                    .setMessage("确定将 ${user.remark()} 踢出房间吗")
                    .setPositiveButton("确定") { _, _ ->
                        kickUser(user, position)
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                ab.show()
            }
        }
    }
}
