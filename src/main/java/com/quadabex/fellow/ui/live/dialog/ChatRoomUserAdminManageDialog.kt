/*
 * Shows a bottom-anchored live-room dialog with two tabs, one listing muted users and one listing
 * admins, each backed by its own ListAdapter. initViews builds the views and opens the mute tab.
 * Switching tabs fetches that tab's list from the API, but only until it has loaded once, which
 * the loaded flags track. A subscription to the session update stream, held in the
 * CompositeDisposable, trims both lists when role lists change and is disposed in onDismiss. Row
 * taps go through currentFragment to open a user dialog or to reset a user's role.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.ifFalse
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomUserAdminManageDialog(val room: Room) : ChatRoomBaseViewDialog() {
    lateinit var contentView: View
    lateinit var adapterMute:ListAdapter
    lateinit var adapterManage:ListAdapter

    /**
     * Holds only the session update subscription; the requests made in refreshMutes and
     * refreshAdmins are not added to it.
     */
    private var disposable:CompositeDisposable = CompositeDisposable()

    /**
     * Set only after a successful fetch, so a failed request is tried again the next time its tab
     * is shown.
     */
    private var muteLoaded = false
    private var adminLoaded = false

    override fun initViews(context: Context) {
        super.initViews(context)

        // isMute decides whether rows in this adapter show the unmute button.
        adapterMute = ListAdapter(context)
        adapterMute.isMute = true
        adapterManage = ListAdapter(context)
        adapterManage.isMute = false

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_user_admin_manage, null)
        contentView.findViewById<RecyclerView>(R.id.recyclerViewMute).adapter = adapterMute
        contentView.findViewById<RecyclerView>(R.id.recyclerViewAdmin).adapter = adapterManage
        contentView.findViewById<TextView>(R.id.btnMute).onClick {
            switchPage(true)
        }
        contentView.findViewById<TextView>(R.id.btnAdmin).onClick {
            switchPage(false)
        }

        // Opening the mute tab here starts the first mute list fetch.
        switchPage(true)
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // Only updates whose second value has the role list field pass; the first value is the
        // session, and a null session is ignored.
        disposable.add(LiveCenter.sessionUpdateStream
                .filter {
                    return@filter it.second.hasField(LiveSessionUpdates.Field.ROLE_LIST)
                }
                .onMain()
                .subscribe {
                    val session = it.first
                    session?.let { onRolesUpdate(it) }
                })
    }

    /**
     * Only removes users: each adapter keeps those whose role in the session still matches its
     * tab. For example, a muted user whose role is now NONE drops out of the mute list. Users
     * newly muted or made admin are not added here.
     */
    private fun onRolesUpdate(session:RoomSession) {
        val mutes = ArrayList<User>()
        for (user in adapterMute.dataList) {
            val role = session.role(user)
            if (role == RoomRole.MUTED) {
                mutes.add(user)
            }
        }
        adapterMute.replace(mutes)

        val admins = ArrayList<User>()
        for (user in adapterManage.dataList) {
            val role = session.role(user)
            if (role == RoomRole.ADMIN) {
                admins.add(user)
            }
        }
        adapterManage.replace(admins)
    }

    /**
     * Shows one panel and marks its button selected, while hiding the other panel and deselecting
     * its button.
     */
    private fun switchPage(isMute:Boolean) {
        contentView.findViewById<RelativeLayout>(R.id.viewMute).visibleIf(isMute)
        contentView.findViewById<RecyclerView>(R.id.recyclerViewAdmin).visibleIf(!isMute)
        contentView.findViewById<TextView>(R.id.btnMute).isSelected = isMute
        contentView.findViewById<TextView>(R.id.btnAdmin).isSelected = !isMute
        if (isMute) {
            ifFalse(muteLoaded) {
                refreshMutes()
            }
        } else {
            ifFalse(adminLoaded) {
                refreshAdmins()
            }
        }
    }

    /**
     * The progress bar is shown on subscribe and hidden by doFinally on both success and error. On
     * success the list replaces the adapter contents, and the empty text is hidden when the list
     * has items. Errors only show a toast.
     */
    private fun refreshMutes() {
        ApiService.api.roomMuteList(room.id)
                .compose(RxSchedulers.ioMapMain())
                .doOnSubscribe {
                    contentView.findViewById<ProgressBar>(R.id.progressMute).visible()
                }
                .doFinally {
                    contentView.findViewById<ProgressBar>(R.id.progressMute).gone()
                }
                .subscribe( {
                    adapterMute.replace(it.list)
                    contentView.findViewById<TextView>(R.id.txtMuteEmpty).goneIf(it.list.isNotEmpty())
                    muteLoaded = true
                }, {
                    showToast(it.toString())
                })
    }

    /**
     * Same flow as refreshMutes, but for admins, and no empty text is toggled.
     */
    private fun refreshAdmins() {
        ApiService.api.roomAdminList(room.id)
                .compose(RxSchedulers.ioMapMain())
                .doOnSubscribe {
                    contentView.findViewById<ProgressBar>(R.id.progressAdmin).visible()
                }
                .doFinally {
                    contentView.findViewById<ProgressBar>(R.id.progressAdmin).gone()
                }
                .subscribe( {
                    adapterManage.replace(it.list)
                    adminLoaded = true
                }, {
                    showToast(it.toString())
                })
    }

    inner class ListAdapter(context: Context) : BaseAdapter<User>(context) {
        var isMute = false

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_room_user_manage_list
        }

        /**
         * Listeners are set again on every bind, so a recycled view always acts on the item it
         * currently shows.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = getItem(position) as User
            val context = itemView.context
            GlideUtil.loadAvatar(context, itemView.findViewById<RoundedImageView>(R.id.imgAvatar), item.avatar, item.gender)
            itemView.findViewById<TextView>(R.id.txtName).text = item.remark()

            // The button is gone unless this adapter is the mute list. Tapping it asks the current
            // fragment to set the user's role to NONE; a later role update then removes the row
            // through onRolesUpdate.
            itemView.findViewById<Button>(R.id.btnUnMute).run {
                goneIf(!isMute)
                onClick {
                    currentFragment?.checkAndUpdateRole(item, RoomRole.NONE)
                }
            }

            // Tapping anywhere else on the row opens the user dialog, if a current fragment
            // exists.
            itemView.onClick {
                currentFragment?.showUserDialog(item)
            }
        }
    }

    override fun onDismiss() {
        super.onDismiss()

        // Stops role updates so onRolesUpdate no longer runs after the dialog closes.
        disposable.dispose()
    }
}
