/*
 * Shows a bottom-anchored gift panel for a chat room and sends the chosen gift either to one user
 * or to a set of selected seat users. Each time the panel is shown it builds the recipient list
 * from the current room session: the host comes first, then each distinct seated user. It then
 * decides between single-user and group mode. The `user` and `seats` fields are shared state:
 * onShow may rewrite both, while seat clicks and the select-all toggle flip `selected` flags, each
 * followed by reloadSelectGroups and reloadPackageEntry. The combo view's send callback leads to
 * sendGift, which posts the recipient ids and applies the wallet, message and package results.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.SendGiftResult
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.views.GiftsComboView
import com.quadabex.fellow.ui.live.views.GiftsViewRequestEntry
import com.quadabex.fellow.ui.live.views.SendGiftParams
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChatRoomSendGiftDialog(
        val room: Room
): ChatRoomBaseViewDialog() {

    /**
     * 指定用户, 优先级高
     */
    var user: User? = null

    /**
     * 默认选择的麦位列表
     */
    var seats: ArrayList<GiftUserSeat> = arrayListOf()

    /**
     * Group mode holds only when no single user is set and at least one seat entry exists; onShow
     * clears `user` once it is found on a seat, which switches the dialog to group mode with that
     * seat preselected.
     */
    private val isGroupGift: Boolean
        get() {
            return user == null && seats.isNotEmpty()
        }

    /**
     * Assigned in initViews, so any method that touches it before initViews has run throws, as
     * lateinit requires.
     */
    private lateinit var contentView: View

    override fun initViews(context: Context) {
        super.initViews(context)

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_send_gift, null)
        // The combo view reports the chosen gift and count, and this dialog performs the request
        // and the dismissal.
        contentView.findViewById<GiftsComboView>(R.id.comboView).onSendGift = {
            sendGift(it)
        }
        contentView.findViewById<GiftsComboView>(R.id.comboView).onShouldDismissDialog = {
            dismissAnimated()
        }

        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    override fun onShow() {
        super.onShow()

        val session = LiveCenter.currentRoomSession

        // Seats drive the list only when the session has at least one seat; with none, seatUsers
        // stays empty and the caller's `user` and `seats` are left untouched.
        val seats = session?.seat_list ?: emptyList()
        val seatUsers = arrayListOf<GiftUserSeat>()

        if (seats.isNotEmpty()) {
            /* 主播首位 */
            session?.user?.let {
                // The host is added before any seat, so a host who is also seated is skipped by
                // the duplicate check below and keeps this tag.
                seatUsers.add(GiftUserSeat(it, "主播"))
            }

            /* 依次加入在麦上的用户, 已在列表中的用户跳过 */
            seats.forEachIndexed { index, seat ->
                seat.user?.let { user ->
                    if (seatUsers.map { it.user.id }.contains(user.id).not()) {
                        // The tag uses the 1-based seat index, so the user on index 2 is tagged
                        // "3号"; empty seats add nothing but still use up an index.
                        seatUsers.add(GiftUserSeat(user , "${index+1}号"))
                    }
                }
            }
        }

        /* 如果有指定用户 并且用户在麦位中则指定用户选中 */
        if (seatUsers.isNotEmpty()) {
            // With no specified user, nothing matches and the caller's selections carry over to the
            // room's seats.
            var has = seatUsers.any { it.user.id == user?.id }
            // For example, if `user` has id 7 and sits on a seat, that entry is marked selected,
            // it replaces `seats`, and `user` becomes null, so the header below shows the seat
            // list instead of a single profile.
            if (has) {
                for (item in seatUsers) {
                    if (item.user.id == user?.id) {
                        item.selected = true
                    }
                }
                this.seats = seatUsers
                user = null
            } else if (user == null) {
                // Selection carries over by user id because seatUsers holds new objects; a
                // caller's seat whose user is no longer seated drops out.
                seatUsers.forEach { item -> item.selected = this.seats.any { it.selected && it.user.id == item.user.id } }
                this.seats = seatUsers
            }
        }

        contentView.apply {
            // The count is reset on every show so an earlier quantity does not carry into a new
            // send.
            findViewById<GiftsComboView>(R.id.comboView).resetCount()

            // The single-user header appears only if `user` survived the seat matching above.
            user?.let { user ->
                val context = context
                GlideUtil.loadAvatar(context, findViewById(R.id.imgAvatar), user.avatar, user.gender)
                findViewById<TextView>(R.id.txtName).text = user.remark()
                findViewById<Button>(R.id.btnProfile).onClick {
                    ChatRoomUserInfoDialog.showUser(context, user)
                }
                findViewById<LinearLayout>(R.id.viewToUser).visible()
                findViewById<LinearLayout>(R.id.viewToGroup).gone()
            }

            if (null == user) {
                findViewById<LinearLayout>(R.id.viewToUser).gone()
                findViewById<LinearLayout>(R.id.viewToGroup).visible()

                findViewById<RecyclerView>(R.id.recyclerViewSeats).apply {
                    // Clicks in this adapter flip flags on these same objects, which are the ones
                    // held in `seats` whenever the replacement above ran.
                    adapter = GiftSeatAdapter(context).also { adapter -> adapter.replace(seatUsers) }
                }

                findViewById<Button>(R.id.btnProfileAll).onClick {
                    showGroupUserInfo()
                }

                findViewById<ImageView>(R.id.btnGiftAll).onClick {
                    toggleGiftAll()
                }
            }

            // On show, the list scrolls to the first selected seat so a preselected user is
            // visible.
            if (isGroupGift) reloadSelectGroups(true)
            reloadPackageEntry()

            val currentSession = LiveCenter.currentRoomSession
            // Charm display is set only when this dialog's room is the live current room, and it
            // is on only when that session has seats.
            if (currentSession != null && LiveCenter.currentRoom == room) {
                findViewById<GiftsComboView>(R.id.comboView).showCharm = currentSession.seat_list?.isEmpty() == false
            }
        }
    }

    /**
     * Builds the recipient ids for the combo view: the single user, or every selected seat; with
     * nothing selected the list is empty.
     */
    fun reloadPackageEntry() {
        val uids = arrayListOf<String>()
        user?.let {
            uids.add(it.id)
        } ?: let {
            uids.addAll(seats.filter { it.selected }.map { it.user.id })
        }
        contentView.findViewById<GiftsComboView>(R.id.comboView).packageEntry = GiftsViewRequestEntry(uids, room.id, null)
    }

    private fun reloadSelectGroups(scrollToSelected: Boolean = false) {
        contentView.apply {
            // Select-all shows as checked only when no seat is unselected, which is also true for
            // an empty list; the profile button is enabled only with exactly one selection.
            findViewById<ImageView>(R.id.btnGiftAll).isSelected = seats.count { it.selected == false } == 0
            findViewById<Button>(R.id.btnProfileAll).isEnabled = seats.count { it.selected == true } == 1

            if (scrollToSelected) {
                seats.indexOfFirst { it.selected }.let {
                    if (it >= 0) {
                        findViewById<RecyclerView>(R.id.recyclerViewSeats).scrollToPosition(it)
                    }
                }
            }
        }
    }

    private fun toggleGiftAll() {
        contentView.apply {
            // The toggle reads the current checked state: if it is checked, all seats are cleared;
            // otherwise all are selected. Header and package entry are then refreshed.
            if (findViewById<ImageView>(R.id.btnGiftAll).isSelected) {
                seats.forEach { it.selected = false }
            } else {
                seats.forEach { it.selected = true }
            }
            (findViewById<RecyclerView>(R.id.recyclerViewSeats).adapter)?.notifyDataSetChanged()

            reloadSelectGroups()
            reloadPackageEntry()
        }
    }

    /**
     * 查看个人信息
     */
    private fun showGroupUserInfo() {
        // Opens the first selected seat's profile; the button is enabled only when exactly one
        // seat is selected.
        seats.firstOrNull { it.selected }?.let {
            ChatRoomUserInfoDialog.showUser(context, it.user)
        }
    }

    /**
     * 向指定用户或选中的麦位送礼
     */
    private fun sendGift(params: SendGiftParams) {
        // Only group mode needs this check, because a single user always yields one id.
        if (user == null) {
            if (seats.none { it.selected }) {
                showToast("请至少选择一个送礼麦位")
                return
            }
        }

        val uids = arrayListOf<String>()
        user?.let {
            uids.addAll(listOf(it.id))
        } ?: let {
            uids.addAll(seats.filter { it.selected }.map { it.user.id })
        }

        val progressDialog = ProgressDialogBuilder.build(context)
        progressDialog.show()

        // user_id is always sent as a list, even for one recipient, and from_box marks a gift
        // taken from the package.
        ApiService.api.roomSendGift(room.id, mapOf(
                Pair("user_id", uids),
                Pair("gift_id", params.gift.id),
                Pair("count", params.count),
                Pair("from_box", params.fromPackage),
                Pair("pandora_effect", params.pandoraEffect)
        )).compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // This runs after both success and error, so the progress dialog never stays
                    // open.
                    progressDialog.dismiss()
                }.subscribe({ result: SendGiftResult ->

                    if (result.resend) {
                        // A null message is sent as an empty string.
                        LiveCenter.sendMessage(result.msg ?: "")
                    }

                    result.wallet?.let {
                        CacheManager.onWalletUpdate(it)
                    }

                    // The dialog is dismissed before messages are posted and package stock is
                    // updated; contentView is still referenced afterwards.
                    dismissAnimated()

                    result.messages?.let {
                        LiveCenter.onNewMessageList(it)
                    }

                    if (params.fromPackage) {
                        // Package stock is reduced locally only after the server accepts the send.
                        contentView.findViewById<GiftsComboView>(R.id.comboView).consumePackageGift(params.gift, params.count)
                    }

                }, {
                    when(it) {
                        is NetworkException -> {
                            when(it.code) {
                                // A diamond shortfall opens the recharge screen with argument 1;
                                // every error, including this one, still ends in the toast below.
                                ServerCode.NEEDS_DIAMOND.code -> {
                                    RechargeActivity.start(context, 1)
                                }
                                ServerCode.NEEDS_PACKAGE.code -> {
                                }
                                else -> {}
                            }
                        } else -> {
                    }
                }
                // The toast shows the throwable's toString text.
                showToast(it.toString())
            })
    }


    /**
     * An inner class, so seat clicks can call the dialog's reloadSelectGroups and
     * reloadPackageEntry.
     */
    inner class GiftSeatAdapter(
            context: Context
    ): BaseAdapter<GiftUserSeat>(context) {

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_gift_seat
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                // Layout params are set on every bind so each seat cell sizes to its content.
                layoutParams = RecyclerView.LayoutParams(wrapContent, wrapContent)

                getItem(position)?.let { item ->
                    GlideUtil.loadAvatar(context, findViewById(R.id.imgAvatar), item.user.avatar, item.user.gender)
                    findViewById<TextView>(R.id.txtTag).text = item.tag
                    findViewById<View>(R.id.viewSelected).visibleIf(item.selected)
                    findViewById<TextView>(R.id.txtTag).isSelected = item.selected

                    onClick {
                        // The item is toggled in place and only this cell's views are updated,
                        // with no adapter notify; because the same object sits in `seats`, the
                        // refresh calls below see the change.
                        item.selected = !item.selected
                        findViewById<View>(R.id.viewSelected).visibleIf(item.selected)
                        findViewById<TextView>(R.id.txtTag).isSelected = item.selected

                        reloadSelectGroups()
                        reloadPackageEntry()
                    }
                }
            }
        }
    }
}
