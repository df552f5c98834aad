/*
 * Shows a bottom-anchored list of a room's users inside the base dialog's container: the muted
 * users when isMute is true, otherwise the admins. initViews builds the view, loads the list once
 * through refresh, and then listens to live session updates that carry a role-list change. Those
 * updates drop rows whose user no longer holds the role, without reloading from the API. Both
 * subscriptions share one CompositeDisposable, which onDismiss disposes. Each row can open a
 * profile or an action sheet, and its button asks the current fragment to reset that user's role
 * to NONE.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.model.AdminPermission
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.matchParent

class ChatRoomLiveAdminListDialog(val room: Room,
                                  val isMute:Boolean = false) : ChatRoomBaseViewDialog() {

    lateinit var adapter: ListAdapter
    lateinit var contentView: View
    private val disposable = CompositeDisposable()
    /**
     * Set only when the list response carries permissions, and otherwise left as the empty list.
     * It is passed unchanged to the permission editor opened from an admin row.
     */
    private var permissions: List<AdminPermission> = emptyList()

    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = ListAdapter(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_admin_list, null)
        // The empty-state text stays hidden until refresh returns, so it does not appear while the
        // list is still loading.
        contentView.findViewById<TextView>(R.id.txtEmpty).gone()
        contentView.findViewById<TextView>(R.id.txtEmpty).text = if(isMute) "你还有没禁言名单哦" else "你还没有设置管理员哦"
        contentView.findViewById<TextView>(R.id.txtTitle).text = if(isMute) "禁言名单" else "管理员列表"
        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The subtitle header is shown only for the admin list.
        contentView.findViewById<TextView>(R.id.txtSubtitle).goneIf(isMute)
        // The height comes from preferContentHeight in the base dialog. Aligning to the parent
        // bottom keeps the panel at the bottom of the container.
        val params = RelativeLayout.LayoutParams(matchParent, preferContentHeight)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        container.addView(contentView, params)

        refresh()

        // Only updates flagged with ROLE_LIST get through. The pair's first value is the session;
        // when it is null the update is ignored.
        disposable.add(LiveCenter.sessionUpdateStream.filter { it.second.hasField(LiveSessionUpdates.Field.ROLE_LIST) }
                .onMain()
                .subscribe {
                    it.first?.let {
                        onRolesUpdate(it)
                    }
                })
    }

    // Keeps only the listed users that still hold the role this list shows
    private fun onRolesUpdate(s: RoomSession){
        // This only filters the rows already shown, so a user newly given the role appears only
        // after another refresh. For example, three admin rows with one user demoted leave two
        // rows.
        val admins = mutableListOf<User>()
        adapter.dataList.forEach {
            if(isMute){
                if(s.role(it) == RoomRole.MUTED){
                    admins.add(it)
                }
            } else if(s.role(it) == RoomRole.ADMIN){
                admins.add(it)
            }
        }
        adapter.replace(admins)
    }

    private fun refresh() {
        val progressDialog = ProgressDialogBuilder.build(context)
        progressDialog.show()
        // The endpoint is chosen by isMute. doFinally dismisses the progress dialog on success, on
        // error, or when the subscription is disposed.
        disposable.add((if(isMute) ApiService.api.roomMuteList(room.id) else ApiService.api.roomAdminList(room.id))
                .compose(RxSchedulers.ioMapMain())
                .doFinally { progressDialog.dismiss() }
                .subscribe({
                    adapter.replace(it.list)
                    // The empty text becomes visible only when the returned list is empty.
                    contentView.findViewById<TextView>(R.id.txtEmpty).goneIf(it.list.isNotEmpty())
                    it.permissions?.let { permissions = it }
                }, {
                    // A failure only shows a toast, and the list keeps its current contents.
                    showToast(it.toString())
                }))
    }

    override fun onDismiss() {
        super.onDismiss()
        // Disposing cancels a pending list request as well as the session-update subscription.
        disposable.dispose()
    }

    inner class ListAdapter(context: Context) : BaseAdapter<User>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_room_admin_list
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView
            val item = getItem(position)
            // Reads this user's role details from the current session. With no session this is
            // null, and the subtitle below is hidden.
            val user = LiveCenter.currentRoomSession?.userRole(item)
            GlideUtil.loadAvatar(view.context, view.findViewById<RoundedImageView>(R.id.imgAvatar), item.avatar, item.gender)
            view.findViewById<TextView>(R.id.txtName).text = item.remark()
            view.findViewById<TextView>(R.id.txtSubtitle).text = user?.description
            // Hidden when the description is null or empty.
            view.findViewById<TextView>(R.id.txtSubtitle).goneIf((user?.description ?: "").isEmpty())
            view.findViewById<Button>(R.id.btnAction).text = if(this@ChatRoomLiveAdminListDialog.isMute) "解除" else "取消"
            view.findViewById<Button>(R.id.btnAction).onClick {
                // The adapter is not changed here. The row only disappears when a later ROLE_LIST
                // update reports the user without the role.
                currentFragment?.checkAndUpdateRole(item, RoomRole.NONE)
            }

            view.onClick {
                // Muted rows open the profile directly, while admin rows offer a sheet with
                // profile and permission editing.
                if(this@ChatRoomLiveAdminListDialog.isMute){
                    currentFragment?.showUserDialog(item)
                } else {
                    val sheetDialog = ChatRoomActionSheetDialog(listOf(
                            ChatRoomAction.PROFILE,
                            ChatRoomAction.EDIT_ADMIN_PERMISSION), item)
                    sheetDialog.onSelectAction = {
                        if(it == ChatRoomAction.PROFILE){
                            currentFragment?.showUserDialog(item)
                        } else if(it == ChatRoomAction.EDIT_ADMIN_PERMISSION){
                            // Uses the permissions from the last successful refresh, which stay
                            // empty if the response had none.
                            ChatRoomLiveAdminPermissionsDialog(room, item, permissions).show(sheetDialog.context)
                        }
                    }
                    sheetDialog.show(view.context)
                }
            }
        }
    }
}
