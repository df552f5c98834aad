/*
 * A bottom sheet for a live room where the current user can join a seat queue, leave the queue or
 * their seat, and mute or unmute their own seat. initViews inflates the layout and wires the
 * clicks. It then runs reloadAll once and again whenever the LiveCenter session stream reports a
 * change to queue types, seat queue, seat list or role list. reloadAll reads
 * LiveCenter.currentRoomSession and switches between the seated layout (mic panel under two tabs)
 * and the unseated layout (queue list with a request button), then calls reloadAdapter to fill the
 * list. The request, hangup and mute handlers only pass server results to
 * LiveCenter.onNewMessageList and never touch the views themselves.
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

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineUser
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.ui.live.views.ChatRoomTabView
import com.quadabex.fellow.ui.live.views.RippleLoadingView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.matchParent

class ChatRoomUserSeatQueueDialog(val room: Room) : ChatRoomBaseViewDialog() {

    /**
     * Created in initViews before the RecyclerView is given it; every use of this field comes
     * after that.
     */
    private lateinit var adapter: QueueAdapter

    lateinit var contentView: View

    /**
     * Holds the session-update subscription so onDismiss can dispose it.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Snapshot of the session's queue_types, replaced on each reloadAll. Indexes of the queue tab
     * map into this list.
     */
    private var queueTypes: List<String> = emptyList()

    /**
     * Name of the selected queue type, sent as the "queue" value when requesting a seat. It stays
     * empty until a tab is picked or reloadAdapter sets it, and that happens only when there is
     * more than one type.
     */
    private var currentQueue: String = ""

    /**
     * Seated state from the previous reloadAll. The mic panel and first tab are forced only when
     * the state goes from unseated to seated, so later refreshes keep whatever tab the user chose.
     */
    private var lastHasSeat = false

    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = QueueAdapter(context)
        enableDragDismiss = true
        // Inflated with no parent; the layout params are supplied when it is added to container
        // below.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_user_seat_queue, null).apply {
            findViewById<RecyclerView>(R.id.recyclerView).apply {
                adapter = this@ChatRoomUserSeatQueueDialog.adapter
            }
            findViewById<ChatRoomTabView>(R.id.tabTitle).apply {
                titles = listOf("调音设置", "排麦队列")
                // Tab 0 shows the mic panel and hides the queue; any other index does the reverse.
                onChangeSelect = { index ->
                    val equal = index == 0
                    findViewById<RelativeLayout>(R.id.viewMic).goneIf(!equal)
                    findViewById<LinearLayout>(R.id.viewQueue).goneIf(equal)

                }
            }

            findViewById<ChatRoomTabView>(R.id.queueTab).apply {

                // An index outside queueTypes gives an empty name, which reloadAdapter then
                // replaces with the first type when there are several.
                onChangeSelect = { index ->

                    currentQueue = queueTypes.getOrNull(index) ?: ""
                    reloadAdapter()
                }
            }

            findViewById<Button>(R.id.btnRequest).onClick {
                requestSeatAction()
            }

            findViewById<Button>(R.id.btnHangup).onClick {
                requestHangupAction()
            }

            findViewById<ImageView>(R.id.imgMic).onClick {
                toggleMuteSeat()
            }
        }
        // Pinned to the bottom of container at the base dialog's preferred content height.
        container.addView(contentView, RelativeLayout.LayoutParams(matchParent, preferContentHeight).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // Draws the current state once, because the stream below only fires on later changes.
        reloadAll()

        // onMain comes before the filter, so reloadAll always runs on the main thread. Updates to
        // other fields are ignored.
        disposable.add(
                LiveCenter.sessionUpdateStream.onMain().filter {
                    it.second.hasField(LiveSessionUpdates.Field.QUEUE_TYPES)
                            || it.second.hasField(LiveSessionUpdates.Field.SEAT_QUEUE)
                            || it.second.hasField(LiveSessionUpdates.Field.SEAT_LIST)
                            || it.second.hasField(LiveSessionUpdates.Field.ROLE_LIST)

                }.subscribe {
                    reloadAll()
                }
        )
    }

    /**
     * Confirmation before leaving the seat. It is reached from the hangup button and from tapping
     * one's own queue row.
     */
    fun requestHangupAction() {
        AlertDialog.Builder(context)
                .setMessage("确定下麦吗?")
                .setPositiveButton("下麦") { dialog, which -> hangupSeat() }
                .setNegativeButton("取消", null)
                .show()
    }

    private fun requestSeatAction() {
        // reloadAll selects this button when the user already has an entry in seat_queue. In that
        // case hangupSeat is used to leave the queue.
        if (contentView.findViewById<Button>(R.id.btnRequest).isSelected) {
            // 已经排麦了
            AlertDialog.Builder(context)
                    .setTitle("放弃排麦")
                    .setMessage("确定放弃排麦?")
                    .setPositiveButton("确定") { dialog, which -> hangupSeat() }
                    .setNegativeButton("取消", null)
                    .show()
        } else {
            requestSeat()
        }
    }

    private fun reloadAll() {
        // A null session or an empty seat list closes the dialog. The early return keeps the rest
        // from touching views of a dismissing dialog.
        if (LiveCenter.currentRoomSession?.seat_list.isNullOrEmpty()) {
            showToast("座位已关闭")
            dismissAnimated()
            return
        }
        val seat = LiveCenter.currentRoomSession?.getMySeat()
        val hasSeat = seat != null
        contentView.let {
            it.findViewById<Button>(R.id.btnHangup).goneIf(!hasSeat)
            it.findViewById<Button>(R.id.btnRequest).goneIf(hasSeat)
            it.findViewById<ChatRoomTabView>(R.id.tabTitle).goneIf(!hasSeat)
            it.findViewById<TextView>(R.id.txtTitle).goneIf(hasSeat)
            if (hasSeat) {

                // For example, on the first reload while seated, lastHasSeat is false, so the mic
                // panel is shown and tab 0 selected. On the next reload it is true and nothing is
                // forced.
                if (!lastHasSeat) {
                    it.findViewById<RelativeLayout>(R.id.viewMic).visible()
                    it.findViewById<LinearLayout>(R.id.viewQueue).gone()
                    it.findViewById<ChatRoomTabView>(R.id.tabTitle).setCurrentIndex(0)
                }

                // A null mute flag counts as not muted, so open is true.
                val open = !(seat?.mute ?: false)
                it.findViewById<ImageView>(R.id.imgMic).isSelected = !open
                it.findViewById<TextView>(R.id.txtMicState).text = if (open) "开麦中，点击闭麦" else "闭麦中，点击开麦"
                // The ripple is started or stopped only when its state differs from the mic state,
                // so repeated reloads do not restart the animation.
                if (it.findViewById<RippleLoadingView>(R.id.viewRipple).isPlaying != open) {
                    if (open) {
                        it.findViewById<RippleLoadingView>(R.id.viewRipple).playLoading()
                    } else {
                        it.findViewById<RippleLoadingView>(R.id.viewRipple).stopLoading(true)
                    }
                }
            } else {
                it.findViewById<RelativeLayout>(R.id.viewMic).gone()
                it.findViewById<LinearLayout>(R.id.viewQueue).visible()
                it.findViewById<RippleLoadingView>(R.id.viewRipple).stopLoading()
            }
        }
        lastHasSeat = hasSeat

        queueTypes = LiveCenter.currentRoomSession?.queue_types ?: emptyList()
        // Example: types ["A","B"] with two queue entries in A give the titles "A（2人）" and "B".
        // With one type or none, the queue tab gets no titles.
        if (queueTypes.count() > 1) {
            contentView.findViewById<ChatRoomTabView>(R.id.queueTab).titles = queueTypes.map {
                val count = LiveCenter.currentRoomSession?.seat_queue?.count { s -> s.queue == it } ?: 0
                if (count == 0) {
                    it
                } else {
                    "$it（${count}人）"
                }
            }
        } else {
            contentView.findViewById<ChatRoomTabView>(R.id.queueTab).titles = emptyList()
        }

        contentView.findViewById<Button>(R.id.btnRequest).apply {
            // Selected when any queued user satisfies isMineOrMystery. The label follows the
            // selection.
            isSelected = LiveCenter.currentRoomSession?.seat_queue?.any { it.user?.isMineOrMystery() == true } ?: false
            text = if (isSelected) "已申请上麦" else "申请上麦"
        }

        // Runs last because it depends on the queueTypes set just above.
        reloadAdapter()

    }

    /**
     * Does nothing when the user has no seat. A null mute flag is treated as unmuted, so the
     * request asks to mute.
     */
    private fun toggleMuteSeat() {
        LiveCenter.currentRoomSession?.getMySeat()?.let {
            if (it.mute == true) {
                muteSeat(false)
            } else {
                muteSeat(true)
            }
        }
    }

    private fun reloadAdapter() {
        // With one queue type or none, the whole queue is shown unfiltered and currentQueue is
        // left as it is.
        if (queueTypes.count() <= 1) {
            adapter.replace(LiveCenter.currentRoomSession?.seat_queue ?: emptyList())
        } else {
            // Keeps the selection valid after the type list changes by falling back to the first
            // type.
            if (!queueTypes.contains(currentQueue)) {
                currentQueue = queueTypes.firstOrNull() ?: ""
            }
            adapter.replace(LiveCenter.currentRoomSession?.seat_queue?.filter { currentQueue == it.queue } ?: emptyList())
        }
        // The empty-state text is shown only when the filtered list has no items.
        contentView.findViewById<TextView>(R.id.txtEmpty).goneIf(adapter.dataList.isNotEmpty())
    }

    override fun onDismiss() {
        super.onDismiss()
        // Stops further reloadAll calls after the dialog is gone.
        disposable.dispose()
    }

    /**
     * A null room id is sent as an empty string. The progress dialog is closed in doFinally on
     * both success and error.
     */
    private fun requestSeat() {
        val progress = ProgressDialogBuilder.build(context)
        progress.show()
        ApiService.api.run {
            roomRequestSeat(room.id
                    ?: "", mapOf("queue" to currentQueue))
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally {
                        progress.dismiss()
                    }
                    .subscribe({
                        // The returned message list goes to LiveCenter. The views change only
                        // through the session stream handled in initViews.
                        LiveCenter.onNewMessageList(it.list)
                    }, {
                        // Errors are shown as the throwable's toString text.
                        showToast(it.toString())
                    })
        }
    }

    /**
     * Leaves the seat and is also used to leave the queue. Progress and result handling match
     * requestSeat.
     */
    private fun hangupSeat() {
        val progress = ProgressDialogBuilder.build(context)
        progress.show()
        ApiService.api.run {
            roomHangupMySeat(room.id).compose(RxSchedulers.ioMapMain())
                    .doFinally {
                        progress.dismiss()
                    }
                    .subscribe({
                        LiveCenter.onNewMessageList(it.list)
                    }, {
                        showToast(it.toString())
                    })
        }
    }

    /**
     * Sends the requested mute state. The icon and ripple update later through reloadAll.
     */
    private fun muteSeat(mute: Boolean) {
        val progress = ProgressDialogBuilder.build(context)
        progress.show()
        ApiService.api.run {
            roomMuteSeat(room.id
                    ?: "", mapOf("mute" to mute))
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally {
                        progress.dismiss()
                    }
                    .subscribe({
                        LiveCenter.onNewMessageList(it.list)
                    }, {
                        showToast(it.toString())
                    })
        }
    }

    /**
     * One queue row. Its accept button is hidden in every row.
     */
    inner class QueueView(context: Context) : LinearLayout(context) {

        init {
            LayoutInflater.from(context).inflate(R.layout.item_room_seat_queue, this).apply {
                findViewById<Button>(R.id.btnAccept).gone()
                onClick {
                    // Tapping one's own row, or a mystery user's row, asks to hang up. Other users
                    // open the user dialog through currentFragment, and nothing happens if that is
                    // null.
                    queue?.first?.user?.let {
                        if (it.isMineOrMystery()) {
                            requestHangupAction()
                        } else {
                            currentFragment?.showUserDialog(it)
                        }
                    }
                }
            }
        }

        /**
         * The user paired with its zero-based position. Setting null leaves the previous contents
         * on screen.
         */
        var queue: Pair<RoomLineUser, Int>? = null
            set(value) {
                field = value
                value?.let {
                    reload(value.first, value.second)
                }
            }

        private fun reload(queue: RoomLineUser, position: Int) {
            // A zero-based position is shown one-based, so position 0 reads "1".
            findViewById<TextView>(R.id.txtIndex).text = (position + 1).toString()
            findViewById<TextView>(R.id.txtName).text = queue.user?.remark()
            findViewById<UserTagsView>(R.id.vUserTags).user = queue.user
            findViewById<RoundedImageView>(R.id.imgAvatar).let {
                // 头像
                GlideUtil.loadAvatar(context, it, queue.user?.avatar, queue.user?.gender)
            }
            // A missing session counts as RoomRole.NONE, which hides the role badge.
            when (LiveCenter.currentRoomSession?.role(queue.user) ?: RoomRole.NONE) {
                RoomRole.ADMIN -> {
                    findViewById<TextView>(R.id.txtRole).visible()
                    findViewById<TextView>(R.id.txtRole).text = "管"
                    findViewById<TextView>(R.id.txtRole).setBackgroundResource(R.drawable.bg_room_admin_gradient)
                }
                RoomRole.CREATOR -> {
                    findViewById<TextView>(R.id.txtRole).visible()
                    findViewById<TextView>(R.id.txtRole).text = "主播"
                    findViewById<TextView>(R.id.txtRole).setBackgroundResource(R.drawable.bg_blue_gradient_7r)
                }
                else -> {
                    findViewById<TextView>(R.id.txtRole).gone()
                }
            }
        }
    }

    inner class QueueAdapter(context: Context) : BaseAdapter<RoomLineUser>(context) {
        /**
         * Every row uses the same view type, a new QueueView.
         */
        override fun getConvertView(viewType: Int): Any = QueueView(context)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with(holder.itemView) {
                (this as? QueueView)?.apply {
                    // The position travels with the item so the row can show the user's place in
                    // the queue.
                    queue = Pair(getItem(position), position)
                }
            }

        }

    }

    /**
     * Tells the base dialog that this dialog is not opaque.
     */
    override fun isOpaque(): Boolean {
        return false
    }

}
