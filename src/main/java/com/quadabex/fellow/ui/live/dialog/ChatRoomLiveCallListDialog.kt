/*
 * Shows the live room's call queue in a bottom-anchored panel, with a switch that turns calls on
 * or off for the room. initViews builds the view from LiveCenter.currentRoomSession and subscribes
 * to four streams: call-list updates reload the rows, enable-call updates resync the switch, RTC
 * user changes rebind every row, and a one-second timer refreshes the status text of the rows on
 * screen. Toggling the switch, accepting a call and hanging up each send a request to ApiService,
 * show a progress dialog until it finishes, and pass the returned messages to
 * LiveCenter.onNewMessageList. The stream subscriptions are all held in one CompositeDisposable
 * that onDismiss disposes.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomLineUser
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveSessionUpdates
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.android.synthetic.main.dialog_live_room_call_queue.view.recyclerView
import kotlinx.android.synthetic.main.dialog_live_room_call_queue.view.switchCall
import kotlinx.android.synthetic.main.dialog_live_room_call_queue.view.txtTitle
import kotlinx.android.synthetic.main.item_room_call_queue.view.*

import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class ChatRoomLiveCallListDialog(val room: Room) : ChatRoomBaseViewDialog() {
    companion object {
        fun newInstance(room: Room) = ChatRoomLiveCallListDialog(room)
    }

    override fun isOpaque(): Boolean {
        return false
    }

    lateinit var adapter: QueueAdapter
    lateinit var contentView: View

    /**
     * Holds only the four stream subscriptions from initViews. The one-shot API subscriptions
     * below are not added to it.
     */
    private var disposable = CompositeDisposable()
    /**
     * Set to true while reloadEnableCall changes the switch in code. The checked listener runs
     * synchronously inside setChecked, so this flag stops a programmatic change from being treated
     * as a user toggle that sends a request or opens the confirm dialog.
     */
    private var settingSwitchFromCode = false
    override fun initViews(context: Context) {
        super.initViews(context)
        adapter = QueueAdapter(context)

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_live_room_call_queue, null).apply {
            // "!= false" makes a missing session or a null enable_call show as enabled. Only an
            // explicit false leaves the switch off.
            switchCall.isChecked = LiveCenter.currentRoomSession?.enable_call != false
            txtTitle.text = if (switchCall.isChecked) "连线请求" else "连线已关闭"
            switchCall.setOnCheckedChangeListener { _, isChecked ->
                if (!settingSwitchFromCode) checkQueueChangeChangeEnableCall(isChecked)
            }
            recyclerView.adapter = adapter
            // A max_call of 0 gets the no-limit wording. Any other value is printed as the limit,
            // so 3 gives a subtitle that names 3 people.
            if (room.max_call == 0) {
                txtSubtitle.text = "可支持多人同时连线"
            } else {
                txtSubtitle.text = "最多可支持${room.max_call}人同时连线"
            }
        }


        // The panel is 90% of contentHeight tall and pinned to the bottom of the container.
        container.addView(contentView, RelativeLayout.LayoutParams(wrapContent, (contentHeight * 0.9).toInt()).also {
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        // Fills the list from the current session right away instead of waiting for the first
        // call-list update.
        reloadQueue()
        disposable.add(
                LiveCenter.sessionUpdateStream.filter { it.second.hasField(LiveSessionUpdates.Field.CALL_LIST) }.onMain()
                        .subscribe {
                            reloadQueue()
                        })

        disposable.add(
                LiveCenter.sessionUpdateStream.filter { it.second.hasField(LiveSessionUpdates.Field.ENABLE_CALL) }.onMain()
                        .subscribe {
                            reloadEnableCall()
                        })

        disposable.add(
                LiveCenter.rtcUsersStream.onMain()
                        .subscribe {
                            // Row status text depends on LiveCenter.getRtcStatus as well as the
                            // row's data, so a change in RTC users rebinds every row even though
                            // the list itself is unchanged.
                            reloadAll()
                        })

        // Refresh the visible rows every second so call durations keep ticking
        disposable.add(
                Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            reloadItemStatus()
                        })

    }

    /**
     * Updates only the row views currently attached to the RecyclerView, and skips any child that
     * is not a QueueView. This keeps the call timers ticking without rebinding the adapter. The
     * len > 0 check keeps the do-while from reading child 0 of an empty list.
     */
    private fun reloadItemStatus() {
        contentView.recyclerView.let { list ->
            var len = list.childCount
            if (len > 0) {
                var i = 0
                do {
                    ((list.getChildAt(i) as? QueueView)?.reloadStatus())
                    i++
                } while (i < len)
            }

        }
    }

    private fun reloadAll() {
        adapter.notifyDataSetChanged()
    }

    override fun onDismiss() {
        super.onDismiss()
        // Stops the timer and the stream callbacks, so nothing touches this dialog's views after
        // it is dismissed.
        disposable.dispose()
    }

    private fun reloadEnableCall() {
        contentView.let {
            settingSwitchFromCode = true
            // Copies the session's enable_call onto the switch, with the same null-means-enabled
            // rule as initViews. This also undoes a toggle the user declined or the server
            // rejected.
            it.switchCall.isChecked = LiveCenter.currentRoomSession?.enable_call != false
            settingSwitchFromCode = false
            it.txtTitle.text = if (it.switchCall.isChecked) "连线请求" else "连线已关闭"
        }
    }


    private fun checkQueueChangeChangeEnableCall(isChecked: Boolean) {
        // A confirmation is needed only when turning calls off while the queue has entries.
        // Turning calls on, or off with an empty queue, sends the request at once. The switch
        // already shows off while the dialog is open, so Cancel and dismissal both call
        // reloadEnableCall to put it back.
        if (!isChecked && !adapter.dataList.isEmpty()) {
            AlertDialog.Builder(context)
                    .setTitle("是否关闭连线")
                    .setMessage("关闭连线将取消当前所有连线")
                    .setPositiveButton("确定关闭") { _, _ ->
                        changeEnableCall(false)
                    }
                    .setNegativeButton("取消") { _, _ -> reloadEnableCall() }
                    .setOnCancelListener { reloadEnableCall() }.show()
        } else {
            changeEnableCall(isChecked)
        }
    }

    private fun changeEnableCall(enable: Boolean) {
        val builder = ProgressDialogBuilder.build(context)
        builder.show()
        // doFinally closes the progress dialog on success and on error. On error the switch is
        // resynced from the session, because the user's toggle was not applied.
        ApiService.api.roomEnableCall(room.id, mapOf("enable_call" to enable))
                .compose(RxSchedulers.ioMapMain())
                .doFinally(builder::dismiss)
                .subscribe({
                    LiveCenter.onNewMessageList(it.list)
                }, {
                    ToastUtil.showError(it.toString())
                    reloadEnableCall()
                })
    }

    fun confirmCall(queue: RoomLineUser) {
        val builder = ProgressDialogBuilder.build(context)
        builder.show()
        // A queue entry with no user sends an empty from_user id. Errors here only show a toast,
        // since there is no local state to restore.
        ApiService.api.roomConfirmCall(room.id, mapOf("from_user" to (queue.user?.id ?: "")))
                .compose(RxSchedulers.ioMapMain())
                .doFinally(builder::dismiss)
                .subscribe({
                    LiveCenter.onNewMessageList(it.list)
                }, {
                    ToastUtil.showError(it.toString())
                })
    }

    fun hangupCall(queue: RoomLineUser) {
        val builder = ProgressDialogBuilder.build(context)
        builder.show()
        // Same request flow as confirmCall, sent to the hang-up endpoint.
        ApiService.api.roomHangupCall(room.id, mapOf("from_user" to (queue.user?.id ?: "")))
                .compose(RxSchedulers.ioMapMain())
                .doFinally(builder::dismiss)
                .subscribe({
                    LiveCenter.onNewMessageList(it.list)
                }, {
                    ToastUtil.showError(it.toString())
                })
    }


    private fun reloadQueue() {
        adapter.replace(
                (LiveCenter.currentRoomSession?.call_list
                        ?: listOf()).filter {
                    // Only REQUEST and LINING entries are shown. Other statuses drop out at the
                    // next call-list reload, so the FINISH and CANCEL labels in reloadStatus only
                    // appear until that reload happens.
                    it.status == RoomLineStatus.LINING.value || it.status == RoomLineStatus.REQUEST.value
                }
        )
    }


    inner class QueueAdapter(context: Context) : BaseAdapter<RoomLineUser>(context) {
        override fun getConvertView(view_type: Int): Any {
            return QueueView(context)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.itemView as? QueueView)?.let {
                // The row gets its item together with its adapter position, because the index
                // label is derived from the position.
                it.queue = getItem(position) to position
            }
        }
    }


    inner class QueueView(context: Context?) : LinearLayout(context) {
        var queue: Pair<RoomLineUser, Int>? = null
            set(value) {
                field = value
                value?.let { reload(it.first, it.second) }
                viewVolume.user = queue?.first?.user
            }

        init {
            LayoutInflater.from(context).inflate(R.layout.item_room_call_queue, this)
            viewVolume.avatarSize = 36.dp
            // The row click opens the user dialog on currentFragment. Nothing happens if the entry
            // has no user or there is no fragment.
            onClick {
                queue?.first?.user?.let {
                    this@ChatRoomLiveCallListDialog.currentFragment?.apply {
                        showUserDialog(it)
                    }
                }
            }
        }

        private fun reload(queue: RoomLineUser, position: Int) {
            // The index label is 1-based: position 0 shows "1".
            this.txtIndex.text = "${position + 1}"
            this.txtName.text = queue.user?.remark()
            this.vUserTags.user = queue.user
            GlideUtil.loadAvatar(context, this.imgAvatar, queue.user?.avatar, queue.user?.gender)
            reloadStatus()
        }

        /**
         * Does nothing until queue is set. The int status is mapped through RoomLineStatus.from,
         * with -1 when it is missing; if the mapping returns null, the subtitle is cleared and the
         * button hidden. The subtitle colour is reset first because row views are reused.
         */
        fun reloadStatus() {
            queue?.let {
                RoomLineStatus.from(this.queue?.first?.status
                        ?: -1).let {
                    if (it != null) {
                        this.txtSubtitle.textColorResource = R.color.whiteAlpha
                        when (it) {
                            RoomLineStatus.NONE -> {
                                this.txtSubtitle.text = "等待中"
                            }
                            RoomLineStatus.REQUEST -> {
                                this.txtSubtitle.text = "等待中"
                            }
                            RoomLineStatus.LINING -> {
                                LiveCenter.getRtcStatus(this.queue?.first?.user?.sid)?.let {
                                    if (it.online) {
                                        this.txtSubtitle.textColorResource = R.color.mainColor
                                        // For an online RTC peer the subtitle shows the time since
                                        // its timestamp, clamped at 0 so a timestamp ahead of the
                                        // local clock gives no negative value. For example, a
                                        // timestamp 65,000 ms old passes 65000 to formatDuration.
                                        // An offline peer shows its reason in red, and a missing
                                        // RTC status shows the waiting-to-connect text.
                                        val duration = max(0L, System.currentTimeMillis() - it.timestamp)
                                        this.txtSubtitle.text = "通话中 ${duration.formatDuration()}"
                                    } else {
                                        this.txtSubtitle.textColorResource = R.color.redPrice
                                        this.txtSubtitle.text = it.reason
                                    }
                                }
                                        ?: kotlin.run {
                                            this.txtSubtitle.textColorResource = R.color.mainColor
                                            this.txtSubtitle.text = "等待对方接通中"
                                        }
                            }
                            RoomLineStatus.FINISH -> {
                                this.txtSubtitle.text = "已结束"
                            }
                            RoomLineStatus.CANCEL -> {
                                this.txtSubtitle.text = "已取消"
                            }
                            else -> {
                            }
                        }
                        // REQUEST rows get a button that calls confirmCall, and LINING rows get a
                        // hang-up button that calls hangupCall. The listener is reassigned on
                        // every refresh and reads this.queue when clicked, so it always acts on
                        // the row's current entry.
                        when (it) {
                            RoomLineStatus.REQUEST -> {
                                this.btnLine.visible()
                                this.btnLine.text = "连线"
                                this.btnLine.setBackgroundResource(R.drawable.bg_blue_14r)
                                btnLine.onClick { this.queue?.first?.let { confirmCall(it) } }
                            }
                            RoomLineStatus.LINING -> {
                                this.btnLine.visible()
                                this.btnLine.text = "挂断"
                                this.btnLine.setBackgroundResource(R.drawable.bg_white_4_14r)
                                btnLine.onClick { this.queue?.first?.let { hangupCall(it) } }
                            }
                            else -> {
                                this.btnLine.gone()
                            }
                        }
                    } else {
                        this.txtSubtitle.text = ""
                        this.btnLine.gone()
                    }
                }

            }


        }

    }
}
