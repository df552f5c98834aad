/*
 * Shows a bottom-aligned dialog that lists admin permissions for one user in a live room, lets the
 * viewer toggle each one, and saves the chosen set to the server. On setup the list is filled from
 * the given permissions, and the checked set is seeded from the user's current role in the live
 * session. Row clicks edit the shared selectedPermissions list and rebind the rows. Save posts
 * that list and, on success, hands the returned messages to LiveCenter and closes the dialog.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.AdminPermission
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomUserRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.matchParent

class ChatRoomLiveAdminPermissionsDialog(
        val room: Room, val user: User, val permissions: List<AdminPermission>): ChatRoomBaseViewDialog() {
    var role: RoomUserRole? = null
    lateinit var contentView: View
    private val disposable = CompositeDisposable()
    var selectedPermissions: MutableList<String> = mutableListOf()
    lateinit var adapter: ListAdapter

    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = ListAdapter(context)
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_admin_permissions, null).apply {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<TextView>(R.id.txtTitle).text = "${user.remark()}的管理权限"
            findViewById<Button>(R.id.btnSave).let {
                it.onClick {
                    savePermissions()
                }
            }
        }
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, preferContentHeight).also{ it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })

        role = LiveCenter.currentRoomSession?.userRole(user)
        // With no current session or no role, the set starts empty, so every row shows as
        // unselected.
        selectedPermissions.addAll(role?.permissions ?: emptyList())
        adapter.replace(permissions)
        adapter.notifyDataSetChanged()
    }

    override fun onDismiss() {
        super.onDismiss()
        // Disposing here cancels a save still in flight, so its callbacks never run against a
        // dismissed dialog.
        disposable.dispose()
    }

    private fun savePermissions() {
        val pd = ProgressDialogBuilder.build(context).also { it.show() }
        // Only keys found in the offered permissions are sent, in that list's order and joined by
        // commas. For example, selected [b, x, a] with offered a, b sends "a,b". An empty
        // selection sends an empty string.
        disposable.add(ApiService.api.roomAdminPermissions(room.id, mapOf(
                "user_id" to user.id,
                "permissions" to (permissions.filter { selectedPermissions.contains(it.key) }.map { it.key }).joinToString(",")
        )).compose(RxSchedulers.ioMapMain()).doFinally { pd.dismiss() }.subscribe({
            LiveCenter.onNewMessageList(it.list)
            dismissAnimated()
        }) {
            // On failure only a toast is shown and the dialog stays open, so the user can save
            // again.
            showToast(it.toString())
        })
    }

    inner class ListAdapter(context: Context): BaseAdapter<AdminPermission>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_room_permission_list
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.let { v ->
                val item = getItem(position)
                v.findViewById<TextView>(R.id.txtName).text = item.name
                v.findViewById<TextView>(R.id.txtSubtitle).let {
                    it.text = item.desc
                    it.goneIf(item.desc.isNullOrEmpty())
                }
                v.findViewById<ImageView>(R.id.btnSelect).let {
                    it.isSelected = selectedPermissions.contains(item.key)
                }
                v.onClick {
                    // Checking before adding keeps each key in the list at most once. The full
                    // refresh below redraws every selector icon from the updated list.
                    if (selectedPermissions.contains(item.key)) {
                        selectedPermissions.remove(item.key)
                    } else {
                        selectedPermissions.add(item.key)
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }
}
